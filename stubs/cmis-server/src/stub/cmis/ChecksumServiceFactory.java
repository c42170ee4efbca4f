// Stand-in for the real CMIS server: the OpenCMIS InMemory server with the two document
// properties the client reads and writes (ds:userModificationDate, ds:checksum), a password check
// and the server status the client reads from the repository info.
package stub.cmis;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionFeature;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.DocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ExtensionFeatureImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryService;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Content;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;
import org.apache.chemistry.opencmis.inmemory.types.PropertyCreationHelper;
import org.apache.chemistry.opencmis.server.support.TypeManager;

/**
 * Adds ds:userModificationDate and ds:checksum to cmis:document and to the versionable
 * VersionableType, creates documents of non-versionable types with VersioningState.NONE, and
 * stores the SHA-1 of the content as ds:checksum after every create, content change and check-in. Only the configured user (in any
 * case) with the configured password gets in; every other request is answered with HTTP 401. The
 * repository info carries the server status read from the status file on each request: its number,
 * or 3 (live) while the file does not exist.
 */
public class ChecksumServiceFactory extends InMemoryServiceFactoryImpl {

    static final String USER_MODIFICATION_DATE = "ds:userModificationDate";
    static final String CHECKSUM = "ds:checksum";
    static final String SERVER_STATUS = "doubleslash:server.status";
    static final String STATUS_LIVE = "3";

    private final String user = System.getProperty("stub.user");
    private final String password = System.getProperty("stub.password");
    private final Path statusFile = Paths.get(System.getProperty("stub.statusfile"));

    @Override
    public void init(final Map<String, String> parameters) {
        super.init(parameters);
        final String repositoryId = parameters.get("InMemoryServer.RepositoryId");
        // The stock InMemory types have neither property. Only these two types get them, so any
        // other document type stays without them.
        for (final String typeId : new String[] { "cmis:document", "VersionableType" }) {
            final MutableTypeDefinition document = (MutableTypeDefinition) getStoreManger()
                    .getTypeManager(repositoryId).getTypeById(typeId).getTypeDefinition();
            document.addPropertyDefinition(PropertyCreationHelper.createDateTimeDefinition(USER_MODIFICATION_DATE,
                    "User modification date", Updatability.READWRITE));
            document.addPropertyDefinition(
                    PropertyCreationHelper.createStringDefinition(CHECKSUM, "Checksum", Updatability.READWRITE));
        }
    }

    @Override
    public CmisService getService(final CallContext context) {
        if (!user.equalsIgnoreCase(context.getUsername()) || !password.equals(context.getPassword())) {
            throw new CmisUnauthorizedException("Wrong user or password.");
        }
        return new ChecksumService(context);
    }

    private final class ChecksumService extends InMemoryService {

        ChecksumService(final CallContext context) {
            super(getStoreManger(), context);
        }

        @Override
        public List<RepositoryInfo> getRepositoryInfos(final ExtensionsData extension) {
            final List<RepositoryInfo> infos = super.getRepositoryInfos(extension);
            infos.forEach(this::addServerStatus);
            return infos;
        }

        @Override
        public RepositoryInfo getRepositoryInfo(final String repositoryId, final ExtensionsData extension) {
            return addServerStatus(super.getRepositoryInfo(repositoryId, extension));
        }

        private RepositoryInfo addServerStatus(final RepositoryInfo info) {
            final ExtensionFeatureImpl status = new ExtensionFeatureImpl();
            status.setId(SERVER_STATUS);
            status.setFeatureData(Collections.singletonMap("status", readStatus()));
            final List<ExtensionFeature> features = new ArrayList<>();
            if (info.getExtensionFeatures() != null) {
                features.addAll(info.getExtensionFeatures());
            }
            features.add(status);
            ((RepositoryInfoImpl) info).setExtensionFeature(features);
            return info;
        }

        /**
         * Unlike a stock InMemory repository, which reports no status feature, this returns the
         * trimmed contents of the file, or "3" when the file is missing. A file that cannot be
         * read makes the request fail.
         */
        private String readStatus() {
            try {
                return Files.exists(statusFile) ? new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8).trim()
                        : STATUS_LIVE;
            } catch (final IOException e) {
                throw new CmisRuntimeException("Status file could not be read.", e);
            }
        }

        @Override
        public String createDocument(final String repositoryId, final Properties properties, final String folderId,
                final ContentStream contentStream, final VersioningState versioningState, final List<String> policies,
                final Acl addAces, final Acl removeAces, final ExtensionsData extension) {
            final VersioningState state = isVersionable(repositoryId, properties) ? versioningState
                    : VersioningState.NONE;
            final String id = super.createDocument(repositoryId, properties, folderId, contentStream, state, policies,
                    addAces, removeAces, extension);
            storeChecksum(repositoryId, id);
            return id;
        }

        @Override
        public void setContentStream(final String repositoryId, final Holder<String> objectId,
                final Boolean overwriteFlag, final Holder<String> changeToken, final ContentStream contentStream,
                final ExtensionsData extension) {
            super.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream, extension);
            storeChecksum(repositoryId, objectId.getValue());
        }

        @Override
        public void checkIn(final String repositoryId, final Holder<String> objectId, final Boolean major,
                final Properties properties, final ContentStream contentStream, final String checkinComment,
                final List<String> policies, final Acl addAces, final Acl removeAces,
                final ExtensionsData extension) {
            super.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces,
                    removeAces, extension);
            storeChecksum(repositoryId, objectId.getValue());
        }

        private boolean isVersionable(final String repositoryId, final Properties properties) {
            final PropertyData<?> typeId = properties.getProperties().get("cmis:objectTypeId");
            final TypeManager typeManager = getStoreManger().getTypeManager(repositoryId);
            final TypeDefinitionContainer type = typeId == null ? null
                    : typeManager.getTypeById((String) typeId.getFirstValue());
            return type != null && type.getTypeDefinition() instanceof DocumentTypeDefinition
                    && Boolean.TRUE.equals(((DocumentTypeDefinition) type.getTypeDefinition()).isVersionable());
        }

        private void storeChecksum(final String repositoryId, final String objectId) {
            final ObjectStore store = getStoreManger().getObjectStore(repositoryId);
            final StoredObject object = store.getObjectById(objectId);
            // A document without content gets no ds:checksum here, so one created empty has none
            // until content is set.
            if (!(object instanceof Content) || !((Content) object).hasContent()) {
                return;
            }
            Map<String, PropertyData<?>> props = object.getProperties();
            if (props == null) {
                props = new HashMap<>();
                object.setProperties(props);
            }
            props.put(CHECKSUM, new PropertyStringImpl(CHECKSUM, sha1Hex(((Content) object).getContent())));
        }

        private String sha1Hex(final ContentStream content) {
            try (InputStream in = content.getStream()) {
                final MessageDigest digest = MessageDigest.getInstance("SHA-1");
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
                return String.format("%040x", new BigInteger(1, digest.digest()));
            } catch (final IOException | NoSuchAlgorithmException e) {
                throw new CmisRuntimeException("Checksum could not be computed.", e);
            }
        }
    }
}
