package de.gartevan.calvasync.migration;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.util.os.OSHandlerInterface;
import de.gartevan.calvasync.util.os.OSInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Extracts the old client's information based on its config file.
 */
public class LegacyConfigParser {
    /**
     * Parses the old client's config file and tries to find the values for its sync, proxy and remote / local folder
     * configuration.
     *
     * @return A LegacyClientConfig object representing the prior version's config, if available.
     */
    public Optional<LegacyClientConfig> readOldConfig() {
        final OSHandlerInterface osHandler = OSInfo.getOSHandler();
        final Optional<String> location = osHandler.getOldClientInstallLocation();

        // Both a missing install location and a missing config.xml give an empty result, not an
        // error.
        if (location.isPresent()) {
            try {
                final String pathToOldClient = location.get();
                final String pathToConfig = pathToOldClient + File.separator + "config.xml";
                final File file = new File(pathToConfig);

                if (file.exists()) {
                    return Optional.of(parseOldConfigFile(file));
                }
            } catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {
                // Parse and XPath failures become UNKNOWN_ERROR. The WRONG_VERSION exception from
                // parseOldConfigFile is unchecked and is not caught here.
                throw new MigrationFailedException("Unable to read old settings.", MigrationFailedException.UNKNOWN_ERROR, e);
            }
        }

        return Optional.empty();
    }

    /**
     * Extracts the connection, proxy and remote folder informationen from the old client's config file.
     *
     * @param file The concrete old client's config file.
     * @return A data object that contains the extracted settings and folder information.
     */
    private LegacyClientConfig parseOldConfigFile(File file) throws ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {
        final Document document = getDocument(file);

        // Only the exact string "2.9.0" passes. A missing element evaluates to an empty string and
        // is rejected the same way.
        final String versionString = querySingle(document, "/CmisSync/currentVersion/text()");
        if (!"2.9.0".equals(versionString)) {
            throw new MigrationFailedException("Cannot migrate from versions < 2.9.0, please update first.", MigrationFailedException.WRONG_VERSION);
        }

        final ConnectionSettings config = parseConfig(document);
        // The user name comes from the parsed settings because the folder filter keeps only this
        // user's home folders.
        final Map<String, String> folderInfo = extractOldFolderInfo(document, config.getRemoteEndpoint().getUser());

        final LegacyClientConfig oldClientSettings = new LegacyClientConfig();
        oldClientSettings.setSettings(config);
        oldClientSettings.setFolderInfo(folderInfo);
        return oldClientSettings;
    }

    /**
     * Extracts the configuration for connecting to the remote file-system from the old client's config file.
     *
     * @param document The parsed XML document.
     * @return A ConnectionSettings object populated with the extracted values.
     */
    private ConnectionSettings parseConfig(Document document) throws ParserConfigurationException, SAXException, IOException,
            XPathExpressionException {
        String url = querySingle(document, "/CmisSync/reposettings/url/text()");
        final String endpoint = "/atom11";
        // A URL ending in "/atom11" is switched to "/browser", so ".../cmis/atom11" becomes
        // ".../cmis/browser". Other URLs are kept as they are.
        if (url.endsWith(endpoint)) {
            url = url.substring(0, url.length() - endpoint.length()) + "/browser";
        }

        final String username = querySingle(document, "/CmisSync/reposettings/loginname/text()");

        // Starting from the defaults means any field the old file does not set keeps its default
        // value.
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();

        final Endpoint remoteEndpoint = settings.getRemoteEndpoint();
        remoteEndpoint.setUser(username);
        remoteEndpoint.setDirectory(url);

        final String pollIntervalString = querySingle(document, "/CmisSync/reposettings/pollintervall/text()");
        // The old value is in milliseconds and the conversion truncates: 300000 gives 5 minutes,
        // and anything under 60000 gives 0. A missing or non-numeric value makes parseLong throw
        // NumberFormatException.
        final long pollIntervalInMillis = Long.parseLong(pollIntervalString);
        settings.setSyncinterval(TimeUnit.MINUTES.convert(pollIntervalInMillis, TimeUnit.MILLISECONDS));

        parseProxySettings(document, settings);
        return settings;
    }

    /**
     * Extracts the old client's proxy settings, if available.
     *
     * @param document The parsed XML document.
     * @param settings The ConnectionSettings object where the proxy settings will be stored.
     */
    private void parseProxySettings(Document document, ConnectionSettings settings) throws XPathExpressionException {
        final ProxySettings proxySettings = settings.getProxySettings();

        // parseBoolean gives false for a missing element and for any text other than "true",
        // ignoring case.
        final boolean proxyEnabled = Boolean.parseBoolean(querySingle(document, "/CmisSync/proxysettings/enabled/text()"));
        proxySettings.setUseProxy(proxyEnabled);

        final boolean proxyAutodetect = Boolean.parseBoolean(querySingle(document, "/CmisSync/proxysettings/autodetect/text()"));
        proxySettings.setAutodetect(proxyAutodetect);

        final String proxyAddress = querySingle(document, "/CmisSync/proxysettings/address/text()");
        final String proxyPort = querySingle(document, "/CmisSync/proxysettings/port/text()");
        // Address and port are joined as host:port. If both elements are missing, only ":"
        // remains.
        proxySettings.setUrl(proxyAddress + ":" + proxyPort);

        final ProxyAuthenticationCredentials authenticationCredentials = proxySettings.getAuthenticationCredentials();

        // Only the login name is taken over. No proxy password is read from the old file.
        final String proxyLogin = querySingle(document, "/CmisSync/proxysettings/loginname/text()");
        authenticationCredentials.setUser(proxyLogin);
    }

    /**
     * Parses the config file so this class can use XPath.
     */
    protected Document getDocument(File file) throws ParserConfigurationException, SAXException, IOException {
        final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // External entities and DTDs are not resolved.
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature name is specific to Xerces-based parsers. A parser that does not recognise
        // a feature makes setFeature throw ParserConfigurationException.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.parse(file);
    }

    /**
     * Returns the string value of the first match. No match gives an empty string, never null.
     */
    private String querySingle(Document document, String expression) throws XPathExpressionException {
        final XPathExpression expr = createExpression(expression);
        return (String) expr.evaluate(document, XPathConstants.STRING);
    }

    private NodeList queryMultiple(Document document, String expression) throws XPathExpressionException {
        final XPathExpression expr = createExpression(expression);
        return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
    }

    private XPathExpression createExpression(String expression) throws XPathExpressionException {
        // A new factory and XPath object are created on every call, so no XPath instance is
        // shared; these objects are not thread-safe.
        final XPathFactory xPathfactory = XPathFactory.newInstance();
        final XPath xpath = xPathfactory.newXPath();
        return xpath.compile(expression);
    }

    /**
     * Extracts all folders that the old client has synced.
     *
     * @param document The parsed XML document.
     * @return The folder paths to sync.
     */
    private Map<String, String> extractOldFolderInfo(Document document, String username) throws XPathExpressionException {
        final NodeList folderList = queryMultiple(document, "/CmisSync/folders/folder");

        final Map<String, String> oldFolderInfo = new HashMap<>();
        for (int i = 0; i < folderList.getLength(); i++) {
            final Node item = folderList.item(i);
            final NodeList childNodes = item.getChildNodes();

            String remoteFolder = null;
            String localFolder = null;
            for (int x = 0; x < childNodes.getLength(); x++) {
                final Node child = childNodes.item(x);

                // Only the remoteFolder and path children count; whitespace text nodes and other
                // elements are ignored. If a child repeats, the last one wins.
                if ("remoteFolder".equals(child.getNodeName())) {
                    remoteFolder = child.getTextContent();
                } else if ("path".equals(child.getNodeName())) {
                    localFolder = child.getTextContent();
                }
            }

            // Folder entries without a remoteFolder are dropped.
            if (remoteFolder != null) {
                final boolean isHomeFolder = remoteFolder.startsWith("/home/");
                // The trailing slash keeps "/home/ann/" from matching "/home/anna/". The bare
                // "/home/<user>" path is the user's own home as well, in any case.
                final boolean isOwnHomeFolder = (remoteFolder.toLowerCase() + "/").startsWith("/home/" + username.toLowerCase() + "/");

                // Home folders of other users are skipped.
                if (!isHomeFolder || isOwnHomeFolder) {
                    // A repeated remoteFolder overwrites the earlier local path.
                    oldFolderInfo.put(remoteFolder, localFolder);
                }
            }
        }

        return oldFolderInfo;
    }
}
