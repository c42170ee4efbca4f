/*
 * Keeps the MSAL token cache in a JSON file under the configuration directory. MSAL calls
 * beforeCacheAccess before it uses the cache, which loads the file into it. It calls
 * afterCacheAccess afterwards, which writes the serialized cache back. The file therefore carries
 * the state between calls and runs, and the data field only holds the last value read or written.
 */
package de.gartevan.calvasync.util;

import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.ITokenCacheAccessContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class TokenCache implements ITokenCacheAccessAspect {

  String data;
  
  private static final String CACHE_FILE = Constants.CONFIG_PATH + File.separator + "tokenCache.json";
  private static final Logger log = Logger.getLogger(TokenCache.class);

  public TokenCache(String data) {
      this.data = data;
  }

  public void beforeCacheAccess(ITokenCacheAccessContext context) {
      // The file is reread on every access and replaces the constructor's value. If reading fails,
      // the empty string returned by readFile is what gets deserialized.
      data = readFile(CACHE_FILE);
      context.tokenCache().deserialize(data);
  }

  public void afterCacheAccess(ITokenCacheAccessContext context) {
      data = context.tokenCache().serialize();
      // FileWriter without append truncates the file, so each write replaces the whole cache with
      // the current serialized state.
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(CACHE_FILE, StandardCharsets.UTF_8))) {
         writer.write(data);
      } catch (IOException e) {
         log.error("unable to write in Token-cache file", e);
      }
  }

  private String readFile(String path){
      String fileContent = "";
      try {
          byte[] bytes = Files.readAllBytes(Paths.get(path));
          fileContent = new String(bytes, StandardCharsets.UTF_8);
      } catch (IOException e) {
         log.error("unable to open Token cache-file", e);
      }

      return fileContent;
  }
}
