/*
 * Implements a generic S3-style object storage client whose bucket, object and part record types,
 * and the lists that hold them, come from a subclass. Callers set properties through setters or
 * the name-keyed processConfig dispatcher, then call operations. Each operation builds a URL with
 * buildUrl from the endpoint that updateEndpoint derives from provider, region and any URL
 * override, then queues query parameters and headers and sends. The sendRequest override merges
 * the query into the URL, hashes the payload, gathers credential and custom headers, signs through
 * SignerHelper and executes; cleanupRequest then clears per-request state. Parsed XML responses
 * fill the record lists and are forwarded to an optional ResultListener2.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

public abstract class ObjectStoreClient
        <BucketType extends BucketInfo,
                ObjectType extends ObjectInfo,
                PartType extends PartInfo>
        extends ClientBase
{
    /**
     * HeaderEntry pairs from addMetaHeader, or reloaded from response headers by getObjectInfo.
     * addMetaRequestHeaders sends them, and a non-empty list makes copy and compose requests add a
     * metadata REPLACE directive.
     */
    private Vector metaHeaders                  = new Vector();
    /**
     * Name/value pairs from addExtraHeader. applyRequestParams passes each one to addQueryParam,
     * so they travel in the query string of the next request.
     */
    private Vector extraHeaders                 = new Vector();
    /**
     * Trimmed by setAccessKey, which also copies it into credentialAccessKey. Fetched EC2, ECS or
     * role credentials overwrite this field directly, so the copy is left holding the caller's own
     * key.
     */
    private TextBuffer accessKey              = new TextBuffer();
    /**
     * Selects the canned ACL value in addAclHeader; values 0 to 5 produce a header and anything
     * else produces none.
     */
    private int aclMode;
    /**
     * When non-empty, putBucketPolicy and putObjectAccessPolicy send this text as the request body
     * instead of adding an ACL header.
     */
    private TextBuffer accessPolicyBody       = new TextBuffer();
    /**
     * When false and a region is set, detectRegion uses region as the signing region instead of
     * parsing it out of the request host.
     */
    private boolean autoDetectRegion;
    private TextBuffer profileName            = new TextBuffer();
    private TextBuffer profileDir             = new TextBuffer();
    /**
     * Current bucket name. requireBucket rejects an empty value, and buildUrl and detectRegion
     * compare host names against it.
     */
    protected TextBuffer bucket               = new TextBuffer();
    /**
     * Required before any request for provider 10; updateEndpoint places it at the start of the
     * endpoint host.
     */
    private TextBuffer cloudflareAccountId    = new TextBuffer();
    private TextBuffer contentDisposition     = new TextBuffer();
    /**
     * Holds the response Content-Range with everything up to and including 'bytes ' removed, so
     * 'bytes 0-99/1000' is stored as '0-99/1000'.
     */
    private TextBuffer contentRange           = new TextBuffer();
    private TextBuffer contentType            = new TextBuffer();
    /**
     * Optional range for copyPart, sent with a 'bytes=' prefix; for example '0-1023' is sent as
     * 'bytes=0-1023'.
     */
    private TextBuffer copyPartRange          = new TextBuffer();
    protected TextBuffer customMethod         = new TextBuffer();
    /**
     * Endpoint from setEndpoint: trimmed, without trailing slashes, and with any %region%
     * placeholder lower-cased. When non-empty, updateEndpoint builds endpointPath from it instead
     * of from the provider tables.
     */
    protected TextBuffer urlOverride          = new TextBuffer();
    private boolean enforceBucketNameRestrictions;
    private TextBuffer eTag                   = new TextBuffer();
    /**
     * Read only by deleteBucket, and only for provider 3, where it adds force_delete=true to the
     * request.
     */
    protected boolean forceDeleteNonEmpty;
    /**
     * Exposed as the Authorization property. For provider 2 with a project id set, signRequest
     * sends it as the authorization instead of computing a signature.
     */
    private TextBuffer googleApiKey           = new TextBuffer();
    /**
     * Sent as If-Match by getObjectHeaders, which first wraps a bare value in double quotes.
     */
    private TextBuffer ifMatch                = new TextBuffer();
    /**
     * Used only by putBucketAccessPolicy, which turns it into the one-request needsContentMd5 flag
     * when signing is on.
     */
    private boolean includeContentMd5;
    /**
     * Adds a Content-MD5 header in uploadSimpleObject and in each uploadChunk part of a large
     * upload.
     */
    protected boolean includeObjectMd5;
    /**
     * Adds a Content-MD5 header for each explicit uploadPart call.
     */
    private boolean includePartMd5;
    /**
     * -1 by default; only a positive value adds max-keys or max-uploads to listing requests.
     */
    private int maxObjects;
    private int maxParts;
    /**
     * Request body for uploads, and the buffer that getObjectHeaders and putBucketAccessPolicy
     * read response bodies into. putObject moves its contents aside before downloading into it.
     */
    protected TextBuffer payload               = new TextBuffer();
    private TextBuffer delimiter              = new TextBuffer();
    /**
     * Paging cursor for listPage types 0 and 1. For type 1 it holds the next key marker and the
     * next upload-id marker joined by a separator, which listPage splits again on the next call.
     */
    private TextBuffer continuationToken      = new TextBuffer();
    private TextBuffer prefix                 = new TextBuffer();
    private int maxBuckets;
    /**
     * Continuation token from the last checkBuckets page. It is cleared when the response has
     * none, so an empty value means the listing is complete.
     */
    private TextBuffer bucketMarker           = new TextBuffer();
    /**
     * Required before any request for provider 8; updateEndpoint places it at the start of the
     * endpoint host.
     */
    private TextBuffer oracleNamespace        = new TextBuffer();
    /**
     * Cursor that uploadPartById passes to listPartsPage, which updates it in place, so repeated
     * calls walk through the parts.
     */
    private TextBuffer partNumberMarker       = new TextBuffer();
    /**
     * Common prefixes collected by parseObjectList when storePrefixList is on; cleared at the
     * start of each object listing page in that mode.
     */
    private StringList prefixes                 = new StringList();
    private TextBuffer productToken           = new TextBuffer();
    private TextBuffer googleProjectId        = new TextBuffer();
    /**
     * Lower-cased region used for the endpoint and as a signing fallback; setRegion substitutes
     * defaultRegion when given an empty value.
     */
    protected TextBuffer region               = new TextBuffer();
    /**
     * This and the following response-* fields are read only by readObject, which adds each
     * non-empty one as a query parameter of the presigned URL.
     */
    private TextBuffer responseCacheControl   = new TextBuffer();
    private TextBuffer responseContentDisposition = new TextBuffer();
    private TextBuffer responseContentEncoding = new TextBuffer();
    private TextBuffer responseContentLanguage = new TextBuffer();
    private TextBuffer responseContentType    = new TextBuffer();
    private TextBuffer responseExpires        = new TextBuffer();
    private TextBuffer secretKey              = new TextBuffer();
    private boolean sendObjectAcls;
    /**
     * Sent as x-amz-security-token on every signed request except for provider 2; fetched EC2, ECS
     * and role credentials overwrite it.
     */
    private TextBuffer sessionToken           = new TextBuffer();
    /**
     * Only the exact text '2' selects signV2 in signRequest; any other value, including empty,
     * uses signV4.
     */
    private TextBuffer signatureVersion       = new TextBuffer();
    /**
     * When false, putBucketAccessPolicy sets anonymousAuth for the duration of its request, so
     * signRequest skips signing.
     */
    protected boolean signCustom;
    /**
     * Passed to the signer by every configureSigner call; 0 by default.
     */
    private long signingTime;
    /**
     * Size in bytes above which uploadSimpleObject hands the input to uploadLargeObject; -1 turns
     * the check off.
     */
    protected long uploadLimit;
    /**
     * Stored upper-case, or lower-case for provider 7. It is sent as x-amz-storage-class except
     * where a provider is excluded, and createBucket uses it for provider 7.
     */
    protected TextBuffer storageClass         = new TextBuffer();
    private boolean storePrefixList;
    /**
     * Id returned by the last initiateMultipartUpload.
     */
    private TextBuffer uploadId               = new TextBuffer();
    private boolean useEc2RoleCreds;
    private boolean useFirewallForEc2;
    /**
     * A value of 2 makes fetchInstanceCredentials request a session token first; other values skip
     * that step.
     */
    private int imdsVersion;
    /**
     * Lifetime in seconds requested for the metadata session token; 21600 by default.
     */
    private long imdsSessionDuration;
    private boolean useEcsRoleCreds;
    /**
     * Raw header lines from the OtherHeaders property. prepareRequestHeaders splits them at line
     * breaks and at the first colon, and adds them to the outgoing header list.
     */
    private TextBuffer requestHeaderText      = new TextBuffer();
    private TextBuffer userToken              = new TextBuffer();
    /**
     * Chooses marker-based object listing over list-type=2 with continuation tokens; reset from
     * isLegacyListProvider whenever the provider changes.
     */
    protected boolean legacyListObjects;
    private boolean useServerSideEncryption;
    protected boolean useHttps;
    /**
     * When true, buildPath asks buildUrl for the accelerated host. Every setter that turns it on
     * also turns virtualHosting on, because buildUrl only uses that host in virtual-host mode.
     */
    private boolean transferAcceleration;
    protected boolean virtualHosting;
    /**
     * When false, buildUrl takes the alternate object-name encoding path that some providers
     * always use.
     */
    private boolean encodeSlashInName;
    /**
     * Version to target; getVersionParamName decides whether it is sent as versionId or as
     * generation.
     */
    private TextBuffer versionId              = new TextBuffer();
    /**
     * Cursor for version listing, holding the next key marker and the next version-id or
     * generation marker joined by a separator.
     */
    private TextBuffer versionIdMarker        = new TextBuffer();
    /**
     * Role to assume. With a session name set, prepareRequestHeaders calls assumeRole; with a
     * principal ARN set, it calls assumeRoleWithSaml.
     */
    private TextBuffer assumeRoleArn          = new TextBuffer();
    private TextBuffer assumeRoleSessionName  = new TextBuffer();
    private int assumeRoleDuration;
    /**
     * Epoch milliseconds one minute before fetched role credentials expire. assumeRole and
     * assumeRoleWithSaml reuse credentials only while this is positive and in the future, so -1
     * initially and 0 after a failed fetch both force a new fetch.
     */
    private long credentialsExpiry;
    private String assumeRolePrincipalArn;
    private String assumeRoleSamlAssertion;
    private String adfsEndpoint;
    private String adfsRelyingParty;
    private int adfsAuthScheme;
    private String adfsUser;
    private String adfsPassword;
    /**
     * Copies of the caller's access and secret key, made by the setters. assumeRole signs with
     * these because accessKey and secretKey may already hold earlier temporary credentials.
     */
    private TextBuffer credentialAccessKey    = new TextBuffer();
    private TextBuffer credentialSecretKey    = new TextBuffer();
    /**
     * Session token loaded from a profile. assumeRole sends it instead of sessionToken, which may
     * hold a fetched token.
     */
    private TextBuffer sessionTokenCopy       = new TextBuffer();
    /**
     * 'partNumber;ETag' for the most recent uploaded or copied part, exposed as LastPartInfo.
     */
    protected String lastPartInfo;
    /**
     * 'partNumber;ETag' entries that completeMultipartUpload uses instead of listing parts. They
     * are filled automatically only for providers 10 and 12, can be set through PartInfoCount and
     * PartInfo, and are cleared after every completion attempt.
     */
    protected StringList partInfos              = new StringList();
    /**
     * Upload id of the multipart upload in progress; a non-empty value makes uploadLargeObject
     * resume instead of starting a new upload.
     */
    private TextBuffer resumableUploadState   = new TextBuffer();
    /**
     * Next part number uploadChunk will send; 0 means no upload is in progress.
     */
    private int resumableUploadPart;
    /**
     * Set only when the constructor's listener implements ResultListener2; the on* callbacks do
     * nothing while it is null.
     */
    private ResultListener2 clientListener       = null;
    private SignerHelper signer;
    /**
     * Hex SHA-256 of the request body. uploadFile and uploadChunk precompute it, applyPayloadHash
     * computes it only when it is still empty, and cleanupRequest clears it after each request.
     */
    protected TextBuffer payloadHash          = new TextBuffer();
    /**
     * One-request flag that makes applyPayloadHash add Content-MD5; cleared by cleanupRequest.
     */
    private boolean needsContentMd5;
    /**
     * Set false by the constructor. setProvider refuses changes while it is false, and when it is
     * true updateEndpoint replaces the override's scheme with the one useHttps selects.
     */
    protected boolean serviceProviderFixed;
    protected boolean eventsEnabled;
    /**
     * List type of the previous completed listPage call, -1 for none; paging markers are sent only
     * when the next call has the same type.
     */
    private int lastListType;
    /**
     * Query names that appendQuery writes without '=value': a shared base set plus
     * provider-specific names from initSignedParams.
     */
    protected StringList signedParams           = new StringList();
    /**
     * Object name that uploadChunk builds its URL from; set only for the duration of
     * uploadLargeObject.
     */
    private TextBuffer uploadKeyName          = new TextBuffer();
    /**
     * True after a profile supplied an access key; prepareRequestHeaders then skips fetching EC2
     * credentials.
     */
    private boolean signerHasCreds;
    /**
     * Numeric service provider that selects domains, default regions, header variants and
     * unsupported operations; providerName gives the display names.
     */
    private int provider;
    /**
     * Base URL without a trailing slash, recomputed by updateEndpoint whenever the provider,
     * region, scheme, override, namespace or account id changes.
     */
    protected TextBuffer endpointPath         = new TextBuffer();
    /**
     * When true, signRequest adds no authorization, unless the provider 2 API-key path applies
     * first.
     */
    private boolean anonymousAuth;

    /**
     * Keeps the listener for typed callbacks only when it implements ResultListener2. The signer
     * and provider are set before initState because initState resets the signer and derives the
     * listing mode, default region and signed parameters from the provider.
     */
    public ObjectStoreClient(final Object listener, final Object credentials, final int provider) {
        super(listener, credentials);
        if (listener instanceof ResultListener2) {
            this.clientListener = (ResultListener2)listener;
        }
        this.signer = new SignerHelper(credentials);
        this.provider = provider;
        this.serviceProviderFixed = false;
        this.initState();
    }

    /**
     * Restores every setting to its default; shared by the constructor and reset. setRegion
     * rebuilds endpointPath from the current provider and any urlOverride. initSignedParams and
     * configureSigner come last so they see the final provider and the cleared keys.
     */
    private void initState() {
        this.aclMode                     = 0;
        this.autoDetectRegion            = true;
        this.needsContentMd5             = false;
        this.enforceBucketNameRestrictions = false;
        this.forceDeleteNonEmpty         = true;
        // 25 MiB default part size for large uploads; setFragmentSize accepts 5 MiB (5242880) and
        // up.
        this.fragmentSize                = 26214400;
        this.includeContentMd5           = false;
        this.includeObjectMd5            = false;
        this.includePartMd5              = false;
        this.lastListType                = -1;
        this.maxObjects                  = -1;
        this.maxParts                    = -1;
        this.resumableUploadPart         = 0;
        this.maxBuckets                  = -1;
        this.prefixes.clear();
        this.signerHasCreds              = false;
        this.stateRestored               = true;
        this.sendObjectAcls              = true;
        this.signCustom                  = true;
        this.signingTime                 = 0L;
        // 100 MiB; larger uploadSimpleObject inputs go multipart.
        this.uploadLimit                 = 104857600L;
        this.anonymousAuth               = false;
        this.storePrefixList             = false;
        this.useEc2RoleCreds             = false;
        this.useFirewallForEc2           = false;
        this.imdsVersion                 = 2;
        this.imdsSessionDuration         = 21600L;
        this.useEcsRoleCreds             = false;
        // Depends on provider, which the constructor sets before calling here.
        this.legacyListObjects           = this.isLegacyListProvider();
        this.useServerSideEncryption     = false;
        this.useHttps                    = true;
        this.transferAcceleration        = false;
        this.virtualHosting              = true;
        this.encodeSlashInName           = true;
        this.assumeRolePrincipalArn      = "";
        this.assumeRoleSamlAssertion     = "";
        this.adfsEndpoint                = "";
        this.adfsRelyingParty            = "";
        this.adfsAuthScheme              = 5;
        this.adfsUser                    = "";
        this.adfsPassword                = "";
        this.assumeRoleDuration          = 0;
        this.credentialsExpiry           = -1L;
        this.lastPartInfo                = "";
        this.partInfos.clear();
        // Clears queued meta headers, extra parameters, raw header text and the pending file name,
        // along with the base request inputs.
        this.resetRequestInputs();
        this.bucketList().clear();
        this.objectList().clear();
        this.partList().clear();
        this.setRegion(this.defaultRegion());
        this.accessKey.clear();
        this.accessPolicyBody.clear();
        this.resumableUploadState.clear();
        this.profileName.clear();
        this.profileDir.clear();
        this.signer.reset();
        this.payloadHash.clear();
        this.bucket.clear();
        this.cloudflareAccountId.clear();
        this.contentDisposition.clear();
        this.contentRange.clear();
        this.contentType.clear();
        this.copyPartRange.clear();
        this.customMethod.clear();
        this.eTag.clear();
        this.googleApiKey.clear();
        this.ifMatch.clear();
        this.payload.clear();
        this.delimiter.clear();
        this.continuationToken.clear();
        this.prefix.clear();
        this.bucketMarker.clear();
        this.oracleNamespace.clear();
        this.partNumberMarker.clear();
        this.uploadKeyName.clear();
        this.productToken.clear();
        this.googleProjectId.clear();
        this.contentLanguage.clear();
        this.responseCacheControl.clear();
        this.responseContentDisposition.clear();
        this.responseContentEncoding.clear();
        this.responseContentLanguage.clear();
        this.responseContentType.clear();
        this.responseExpires.clear();
        this.secretKey.clear();
        this.sessionToken.clear();
        this.storageClass.clear();
        this.uploadId.clear();
        this.userToken.clear();
        this.versionId.clear();
        this.versionIdMarker.clear();
        this.assumeRoleArn.clear();
        this.assumeRoleSessionName.clear();
        this.credentialAccessKey.clear();
        this.credentialSecretKey.clear();
        this.sessionTokenCopy.clear();
        this.initSignedParams();
        this.configureSigner();
    }

    /**
     * Factory for the bucket records that parseBucketList fills and appends to bucketList.
     */
    protected abstract BucketType newBucket();

    /**
     * Factory for the object records filled by getObjectInfo and parseObjectList.
     */
    protected abstract ObjectType newObject();

    /**
     * Factory for the part records filled by parseParts.
     */
    protected abstract PartType newPart();

    /**
     * Backing list that bucket listing clears and appends to. getBuckets returns the same
     * instance, so callers see later updates.
     */
    protected abstract Vector bucketList();

    /**
     * Backing list that getObjectInfo replaces and listPage fills page by page; composeObject also
     * reads it as its input list.
     */
    protected abstract Vector objectList();

    /**
     * Backing list that uploadPartById fills through listPartsPage.
     */
    protected abstract Vector partList();

    public String getAccessKey() {
        return this.accessKey.getText();
    }

    /**
     * Trims the key and mirrors it into credentialAccessKey, so assumeRole can still sign with it
     * after fetched credentials replace accessKey.
     */
    public void setAccessKey(final String value) {
        this.accessKey.setText(value);
        this.accessKey.trim();
        this.credentialAccessKey.copyFrom(this.accessKey);
    }

    public int getAclMode() {
        return this.aclMode;
    }

    /**
     * No range check here; addAclHeader silently ignores values outside 0 to 5.
     */
    public void setAclMode(final int value) {
        this.aclMode = value;
    }

    @Override
    public String getAuthorization() {
        return this.googleApiKey.getText();
    }

    @Override
    public void setAuthorization(final String value) {
        this.googleApiKey.setText(value);
    }

    public String getProfileName() {
        return this.profileName.getText();
    }

    /**
     * Resets the signer and session token before loading, so nothing from an earlier profile
     * survives. applyProfile may set keys and region, and prepareRequestHeaders re-applies the
     * stored name before each request.
     */
    public void setProfileName(final String value) {
        this.resetProfile();
        this.applyProfile(value);
        this.profileName.setText(value);
    }

    /**
     * Only resets and records the directory; the next applyProfile, which runs before each request
     * while a profile name is set, reads from it.
     */
    public void setProfileDir(final String value) {
        this.resetProfile();
        this.profileDir.setText(value);
    }

    public String getBucket() {
        return this.bucket.getText();
    }

    /**
     * Stores the bucket name, first validating it when enforceBucketNameRestrictions is on. Every
     * rule throws code 604 except underscores, which only add a warning. For example, 'ab' fails
     * the length rule, 'a.-b' the dash-period rule, and 'Bucket1' the upper-case rule.
     */
    public void setBucket(final String value) {
        if (value != null && textLength(value) != 0) {
            if (this.enforceBucketNameRestrictions) {
                final TextBuffer text = new TextBuffer();
                text.setText(value);
                // A dash and a period side by side, in either order.
                if (text.indexOf(".-") >= 0 || text.indexOf("-.") >= 0) {
                    throw new DriverException2(604, "Bucket names cannot contain dashes next to periods.");
                }
                if (text.endsWith("-")) {
                    throw new DriverException2(604, "Bucket names should not end with a dash.");
                }
                // Length is checked after the dash rules, so 'a-' reports the trailing dash rather
                // than the length.
                if (text.length() > 63 || text.length() < 3) {
                    throw new DriverException2(604, "Bucket names should be between 3 and 63 characters long.");
                }
                if (text.indexOfChar('_') >= 0) {
                    this.addWarning(604, "Bucket names should not contain underscores.");
                }
                if (text.indexOf("..") >= 0) {
                    throw new DriverException2(604, "Bucket names should not contain two adjacent periods.");
                }
                if (text.indexOfChar(' ') >= 0) {
                    throw new DriverException2(604, "Bucket names should not contain spaces.");
                }
                // Characters are checked in order, and the upper-case test comes first, so a
                // letter A to Z gets the upper-case message rather than the general one.
                for (int i = 0; i < text.length(); ++i) {
                    final char ch = text.charAt(i);
                    if (ch >= 'A' && ch <= 'Z') {
                        throw new DriverException2(604, "Bucket names should not contain upper-case characters.");
                    }
                    // Passes only the run from '-' to '9' (dash, period, slash and digits), the
                    // underscore, and 'a' to 'z'; everything else, including '`' and all non-ASCII
                    // characters, is rejected.
                    if ((ch >= '\0' && ch < '-') || ((ch > '9' && ch < '_') || ch == '`' || ch > 'z')) {
                        throw new DriverException2(604, "Bucket names may contain only lower-case characters, numbers, periods, underscores, and dashes.");
                    }
                }
                // Runs after the character loop, so only characters that passed it reach this
                // check.
                final char ch2 = text.charAt(0);
                if (ch2 == '_' || ch2 == '-' || ch2 == '.') {
                    throw new DriverException2(604, "Bucket names must start with a letter or number.");
                }
                // Rejects names made of exactly four dot-separated groups of one to three digits,
                // as isIpAddress defines them.
                if (this.isIpAddress(text.getText())) {
                    throw new DriverException2(604, "Bucket names must not be formatted as an IP address (eg: 192.168.5.4).");
                }
                // These extra naming rules apply only to provider 2.
                if (this.provider == 2) {
                    if (text.startsWith("goog")) {
                        throw new DriverException2(604, "Bucket names must not begin with the \"goog\" prefix.");
                    }
                    if (text.contains("google")) {
                        throw new DriverException2(604, "Bucket names must not contain \"google\" or close misspellings (eg: \"g00gle\").");
                    }
                }
            }
        }
        else {
            this.bucket.setText("");
        }
        this.bucket.setText(value);
    }

    public Vector getBuckets() {
        return this.bucketList();
    }

    public String getCloudflareAccountId() {
        return this.cloudflareAccountId.getText();
    }

    /**
     * Trims all whitespace and rebuilds the endpoint, because provider 10 hosts begin with the
     * account id.
     */
    public void setCloudflareAccountId(final String value) {
        this.cloudflareAccountId.setText(value);
        this.cloudflareAccountId.trimAll();
        this.updateEndpoint();
    }

    public String getContentDisposition() {
        return this.contentDisposition.getText();
    }

    public void setContentDisposition(final String value) {
        this.contentDisposition.setText(value);
    }

    @Override
    public String getContentType() {
        return this.contentType.getText();
    }

    @Override
    public void setContentType(final String value) {
        this.contentType.setText(value);
    }

    public String getEndpoint() {
        // For a fixed custom provider (255), returns the override as typed, with %region% still in
        // it; otherwise returns endpointPath, where the placeholder is already replaced.
        return (this.serviceProviderFixed && this.provider == 255) ? this.urlOverride.getText() : this.getEndpointPath();
    }

    /**
     * Stores a trimmed override without trailing slashes and rebuilds the endpoint. Only the first
     * %region% occurrence, in any case, is lower-cased, so the exact-case replace in
     * updateEndpoint finds it; for example '%Region%' becomes '%region%'.
     */
    public void setEndpoint(final String value) {
        this.urlOverride.setText(value);
        this.urlOverride.trimAll();
        this.urlOverride.trimEnd('/');
        // normalize the case of the region placeholder
        final int offset = this.urlOverride.indexOfIgnoreCase("%region%");
        if (offset >= 0) {
            for (int i = 0; i < textLength("%region%"); ++i) {
                this.urlOverride.setCharAt(i + offset, "%region%".charAt(i));
            }
        }
        this.updateEndpoint();
    }

    /**
     * Queries the bucket's accelerate setting and caches the result; providers other than 0 get
     * false with no request. The flag is cleared first and the URL is built with acceleration off,
     * so the query goes to the regular host. Only a Status of exactly 'Enabled' (a case-sensitive
     * compare) sets the flag and forces virtual hosting.
     */
    public boolean checkTransferAcceleration() {
        if (this.provider != 0) {
            return false;
        }
        this.transferAcceleration = false;
        final TextBuffer uri = new TextBuffer();
        this.requireBucket();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        this.addQueryParam("accelerate", "");
        this.sendHttp(uri.getText(), 1, "");
        if (this.selectIfExists("/AccelerateConfiguration/Status") && compareCase("Enabled", this.elementText()) == 0) {
            this.virtualHosting = true;
            this.transferAcceleration = true;
        }
        return this.transferAcceleration;
    }

    /**
     * Writes the accelerate setting for the current bucket as a Status of Enabled or Suspended;
     * providers other than 0 return silently. The local flag changes only after sendHttp returns,
     * so a failed request leaves it unchanged.
     */
    public void setTransferAcceleration(final boolean value) {
        if (this.provider != 0) {
            return;
        }
        this.requireBucket();
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new TextBuffer();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        this.addQueryParam("accelerate", "");
        conf.setFormat("<AccelerateConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Status>%s</Status></AccelerateConfiguration>", new Object[] { value ? "Enabled" : "Suspended" });
        this.sendHttp(uri.getText(), 5, conf.getText());
        this.transferAcceleration = value;
        if (this.transferAcceleration) {
            this.virtualHosting = true;
        }
    }

    @Override
    public int getFragmentSize() {
        return this.fragmentSize;
    }

    @Override
    public void setFragmentSize(final int value) {
        // Rejects anything below 5 MiB with code 202.
        if (value < 5242880 || value > Integer.MAX_VALUE) {
            throw new DriverException2(202, "Valid values for FragmentSize are 5242880 to 2147483647, inclusive");
        }
        this.fragmentSize = value;
    }

    public Vector getMetaHeaders() {
        return this.metaHeaders;
    }

    public Vector getObjectList() {
        return this.objectList();
    }

    public byte[] getPayloadBytes() {
        return this.payload.getBytes();
    }

    public void setPayloadBytes(final byte[] value) {
        this.payload.setBytes(value);
    }

    public String getDelimiter() {
        return this.delimiter.getText();
    }

    public void setDelimiter(final String value) {
        this.delimiter.setText(value);
    }

    public String getContinuationToken() {
        return this.continuationToken.getText();
    }

    public void setContinuationToken(final String value) {
        this.continuationToken.setText(value);
    }

    public String getPrefix() {
        return this.prefix.getText();
    }

    public void setPrefix(final String value) {
        this.prefix.setText(value);
    }

    public String getOracleNamespace() {
        return this.oracleNamespace.getText();
    }

    public void setOracleNamespace(final String value) {
        this.oracleNamespace.setText(value);
        this.oracleNamespace.trimAll();
        this.updateEndpoint();
    }

    @Override
    public String getOtherHeaders() {
        return this.requestHeaderText.getText();
    }

    @Override
    public void setOtherHeaders(final String value) {
        this.requestHeaderText.setText(value);
    }

    public Vector getPartList() {
        return this.partList();
    }

    public String getPartNumberMarker() {
        return this.partNumberMarker.getText();
    }

    public void setPartNumberMarker(final String value) {
        this.partNumberMarker.setText(value);
    }

    public String getGoogleProjectId() {
        return this.googleProjectId.getText();
    }

    public void setGoogleProjectId(final String value) {
        this.googleProjectId.setText(value);
    }

    public Vector getExtraHeaders() {
        return this.extraHeaders;
    }

    @Override
    public String getContentLanguage() {
        return this.contentLanguage.getText();
    }

    @Override
    public void setContentLanguage(final String value) {
        this.contentLanguage.setText(value);
    }

    public String getRegion() {
        return this.region.getText();
    }

    /**
     * Lower-cases the value, substitutes defaultRegion when it is empty, and rebuilds the
     * endpoint; for example 'EU-West-1' is stored as 'eu-west-1'.
     */
    public void setRegion(final String value) {
        this.region.setText(value);
        this.region.toLowerCase();
        if (this.region.length() == 0) {
            this.region.setText(this.defaultRegion());
        }
        else if (this.provider == 0 && this.region.isText("")) {
            this.region.setText("eu-west-1");
        }
        this.updateEndpoint();
    }

    /**
     * While an upload is in progress (part above 0 and a non-empty id), returns the upload id, a
     * separator and the next part number; otherwise returns empty. The text is assembled in the
     * shared scratch buffer.
     */
    public String getResumableUploadState() {
        if (this.resumableUploadPart > 0 && this.resumableUploadState.length() != 0) {
            this.scratch.copyFrom(this.resumableUploadState);
            this.scratch.append("");
            this.scratch.appendInt(this.resumableUploadPart);
            return this.scratch.getText();
        }
        return "";
    }

    /**
     * Splits the value at the same separator the getter uses. Exactly two fields and a positive
     * part number are required, otherwise code 202 is thrown. The id is stored before the part
     * number is checked.
     */
    public void setResumableUploadState(final String value) {
        final StringList parts = new StringList();
        splitInto(value, "", parts);
        if (parts.size() != 2) {
            throw new DriverException2(202, "Invalid ResumableUploadState value.");
        }
        this.resumableUploadState.setText(parts.get(0));
        this.resumableUploadPart = parts.getInt(1);
        if (this.resumableUploadPart <= 0) {
            throw new DriverException2(202, "Invalid ResumableUploadState value.");
        }
    }

    public String getEndpointPath() {
        return this.endpointPath.getText();
    }

    /**
     * Trims and drops a single trailing slash; updateEndpoint calls this with every rebuilt URL.
     */
    public void setEndpointPath(final String value) {
        this.endpointPath.setText(value);
        this.endpointPath.trimAll();
        if (this.endpointPath.endsWith("/")) {
            this.endpointPath.keepRange(0, this.endpointPath.length() - 1);
        }
    }

    public String getSecretKey() {
        return this.secretKey.getText();
    }

    /**
     * Trims the secret and mirrors it into credentialSecretKey, which assumeRole signs with.
     */
    public void setSecretKey(final String value) {
        this.secretKey.setText(value);
        this.secretKey.trim();
        this.credentialSecretKey.copyFrom(this.secretKey);
    }

    public long getSimpleUploadLimit() {
        return this.uploadLimit;
    }

    /**
     * Accepts -1 (never switch to multipart) or any non-negative size. With 0, any non-empty
     * upload goes multipart while an empty one stays simple.
     */
    public void setSimpleUploadLimit(final long value) {
        if (value < -1L) {
            throw new DriverException2(202, "Invalid SimpleUploadLimit value.");
        }
        this.uploadLimit = value;
    }

    public boolean isStorePrefixList() {
        return this.storePrefixList;
    }

    public void setStorePrefixList(final boolean value) {
        this.storePrefixList = value;
    }

    public boolean isUseSse() {
        return this.useServerSideEncryption;
    }

    public void setUseSse(final boolean value) {
        this.useServerSideEncryption = value;
    }

    public boolean isUseHttps() {
        return this.useHttps;
    }

    /**
     * Ignored for the providers isHttpsFixed lists; otherwise rebuilds the endpoint with the new
     * scheme.
     */
    public void setUseHttps(final boolean value) {
        if (this.isHttpsFixed()) {
            return;
        }
        this.useHttps = value;
        this.updateEndpoint();
    }

    public boolean isVirtualHosting() {
        return this.virtualHosting;
    }

    /**
     * Provider 6 always uses virtual hosting and providers 8 and 12 always use path style,
     * whatever this flag says; see useVirtualHost.
     */
    public void setVirtualHosting(final boolean value) {
        this.virtualHosting = value;
    }

    /**
     * Sets the accelerate flag without contacting the service, and forces virtual hosting when
     * enabling.
     */
    public void setTransferAccelerationInternal(final boolean value) {
        this.transferAcceleration = value;
        if (this.transferAcceleration) {
            this.virtualHosting = true;
        }
    }

    public String getVersionId() {
        return this.versionId.getText();
    }

    public void setVersionId(final String value) {
        this.versionId.setText(value);
    }

    public String getVersionIdMarker() {
        return this.versionIdMarker.getText();
    }

    public void setVersionIdMarker(final String value) {
        this.versionIdMarker.setText(value);
    }

    /**
     * Returns false with no bucket, and true for provider 4 without a request. checkSupported(12)
     * runs outside the try, so provider 12 gets its error, whereas any failure of the versioning
     * query itself yields false.
     */
    public boolean isVersioningEnabled() {
        if (this.bucket.length() == 0) {
            return false;
        }
        if (this.provider == 4) {
            return true;
        }
        this.checkSupported(12);
        try {
            final TextBuffer uri = new TextBuffer();
            this.buildUrl(this.bucket.getText(), "", false, uri);
            this.addQueryParam("versioning", "");
            this.sendHttp(uri.getText(), 1, "");
            return this.selectIfExists("/VersioningConfiguration/Status") && compareCase("Enabled", this.elementText()) == 0;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends a VersioningConfiguration with Status Enabled or Suspended for the current bucket;
     * throws for provider 12.
     */
    public void setVersioning(final boolean enabled) {
        this.requireBucket();
        this.checkSupported(12);
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new TextBuffer();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        this.addQueryParam("versioning", "");
        conf.setFormat("<VersioningConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Status>%s</Status></VersioningConfiguration>", new Object[] { enabled ? "Enabled" : "Suspended" });
        this.sendHttp(uri.getText(), 5, conf.getText());
    }

    public boolean isVersioning() {
        return this.isVersioningEnabled();
    }

    public void disableVersioning() {
        this.setVersioning(false);
    }

    public void enableVersioning() {
        this.setVersioning(true);
    }

    @Override
    public void reset() {
        super.reset();
        this.initState();
    }

    @Override
    public void resetRequestInputs() {
        this.pendingText.clear();
        this.metaHeaders.clear();
        this.extraHeaders.clear();
        this.requestHeaderText.clear();
        super.resetRequestInputs();
    }

    @Override
    protected String processConfig(final PropertyReader param) throws DriverException2 {
        if (param.isNamed("AWSProfile")) {
            if (param.isGet()) {
                return this.getProfileName();
            }
            this.setProfileName(param.getValue());
        }
        else if (param.isNamed("AWSProfileDir")) {
            if (param.isGet()) {
                return this.profileDir.getText();
            }
            this.setProfileDir(param.getValue());
        }
        else if (param.isNamed("ListAWSProfiles")) {
            // Asks the signer to list profiles into a flat list that is read two entries at a
            // time. Pairs whose first entry is empty contribute their second entry, each ending in
            // CRLF.
            final StringList arr = new StringList();
            this.signer.listProfiles(param.getRawValue(), arr);
            String config = "";
            for (int i = 0; i < arr.size(); i += 2) {
                if (arr.get(i).length() == 0) {
                    config = config + arr.get(i + 1) + "\r\n";
                }
            }
            return config;
        }
        else if (param.isNamed("AutoDetectSigningRegion")) {
            if (param.isGet()) {
                return this.autoDetectRegion ? "True" : "False";
            }
            this.autoDetectRegion = param.getBooleanValue();
        }
        else if (param.isNamed("CloudflareAccountID")) {
            if (param.isGet()) {
                return this.getCloudflareAccountId();
            }
            this.setCloudflareAccountId(param.getValue());
        }
        else if (param.isNamed("ContentDisposition")) {
            if (param.isGet()) {
                return this.getContentDisposition();
            }
            this.setContentDisposition(param.getValue());
        }
        else {
            if (param.isNamed("ContentRange") && param.isGet()) {
                return this.contentRange.getText();
            }
            if (param.isNamed("ContentType")) {
                if (param.isGet()) {
                    return this.getContentType();
                }
                this.setContentType(param.getValue());
            }
            else if (param.isNamed("CopyPartRange")) {
                if (param.isGet()) {
                    return "" + this.copyPartRange.getText();
                }
                this.copyPartRange.setText(param.getValue());
            }
            else if (param.isNamed("CustomHTTPMethod")) {
                if (param.isGet()) {
                    return this.customMethod.getText();
                }
                this.customMethod.setText(param.getValue());
            }
            else if (param.isNamed("EnableTransferAcceleration")) {
                if (param.isGet()) {
                    // Reading this property sends a request to the service and updates the cached
                    // flag; writing it sends one too.
                    return this.checkTransferAcceleration() ? "True" : "False";
                }
                this.setTransferAcceleration(param.getBooleanValue());
            }
            else if (param.isNamed("EnforceBucketNameRestrictions")) {
                if (param.isGet()) {
                    return this.enforceBucketNameRestrictions ? "True" : "False";
                }
                this.enforceBucketNameRestrictions = param.getBooleanValue();
            }
            else {
                if (param.isNamed("ETag") && param.isGet()) {
                    return this.eTag.getText();
                }
                if (param.isNamed("ForceDeleteNonEmptyBuckets")) {
                    if (param.isGet()) {
                        // Java boolean concatenation gives 'true' or 'false' here, unlike the
                        // 'True' or 'False' returned for the other flags.
                        return "" + this.forceDeleteNonEmpty;
                    }
                    this.forceDeleteNonEmpty = param.getBooleanValue();
                }
                else if (param.isNamed("FragmentSize")) {
                    if (param.isGet()) {
                        return "" + this.getFragmentSize();
                    }
                    // Validated by setFragmentSize, so values below 5 MiB throw.
                    this.setFragmentSize(param.getIntValue());
                }
                else if (param.isNamed("IfMatch")) {
                    if (param.isGet()) {
                        return this.ifMatch.getText();
                    }
                    this.ifMatch.setText(param.getValue());
                }
                else if (param.isNamed("IncludeContentMD5")) {
                    if (param.isGet()) {
                        return this.includeContentMd5 ? "True" : "False";
                    }
                    this.includeContentMd5 = param.getBooleanValue();
                }
                else if (param.isNamed("IncludeObjectMD5")) {
                    if (param.isGet()) {
                        return this.includeObjectMd5 ? "True" : "False";
                    }
                    this.includeObjectMd5 = param.getBooleanValue();
                }
                else if (param.isNamed("IncludePartMD5")) {
                    if (param.isGet()) {
                        return this.includePartMd5 ? "True" : "False";
                    }
                    this.includePartMd5 = param.getBooleanValue();
                }
                else {
                    if (param.isNamed("LastCanonicalRequest") && param.isGet()) {
                        return this.signer.getLastCanonicalRequest();
                    }
                    if (param.isNamed("LastPartInfo") && param.isGet()) {
                        return this.lastPartInfo;
                    }
                    if (param.isNamed("LastStringToSign") && param.isGet()) {
                        return this.signer.getLastStringToSign();
                    }
                    if (param.isNamed("MaxObjects")) {
                        if (param.isGet()) {
                            return "" + this.maxObjects;
                        }
                        // Stored without validation; only positive values reach the request.
                        this.maxObjects = param.getIntValue();
                    }
                    else if (param.isNamed("MaxParts")) {
                        if (param.isGet()) {
                            return "" + this.maxParts;
                        }
                        this.maxParts = param.getIntValue();
                    }
                    else if (param.isNamed("MaxBuckets")) {
                        if (param.isGet()) {
                            return "" + this.maxBuckets;
                        }
                        this.maxBuckets = param.getIntValue();
                    }
                    else if (param.isNamed("BucketMarker")) {
                        if (param.isGet()) {
                            return this.bucketMarker.getText();
                        }
                        this.bucketMarker.setText(param.getValue());
                    }
                    else {
                        if (param.isNamed("BucketRegion") && param.isGet()) {
                            // The index must point into the current bucket list; anything else
                            // throws code 605.
                            final int index = param.getIndex();
                            if (index >= 0 && index < this.getBuckets().size()) {
                                return ((BucketInfo)this.getBuckets().get(index)).getRegion();
                            }
                            throw new DriverException2(605, "Invalid index.");
                        }
                        if (param.isNamed("OracleNamespace")) {
                            if (param.isGet()) {
                                return this.getOracleNamespace();
                            }
                            this.setOracleNamespace(param.getValue());
                        }
                        else if (param.isNamed("PartInfoCount")) {
                            if (param.isGet()) {
                                return "" + this.partInfos.size();
                            }
                            // Setting the count resizes the list, so entries can then be filled
                            // one by one through PartInfo.
                            this.partInfos.resize(param.getIntValue());
                        }
                        else if (param.isNamed("PartInfo")) {
                            // Out-of-range indexes are ignored for both get and set, which then
                            // return empty.
                            final int index = param.getIndex();
                            if (index >= 0 && index < this.partInfos.size()) {
                                if (param.isGet()) {
                                    return this.partInfos.get(index);
                                }
                                // Stored raw; completeMultipartUpload only uses entries that split
                                // into exactly two fields at ';'.
                                this.partInfos.set(index, param.getRawValue());
                            }
                        }
                        else {
                            if (param.isNamed("PrefixCount") && param.isGet()) {
                                return "" + this.prefixes.size();
                            }
                            if (param.isNamed("Prefix") && param.isGet()) {
                                final int index = param.getIndex();
                                if (index >= 0 && index < this.prefixes.size()) {
                                    return this.prefixes.get(index);
                                }
                            }
                            else if (param.isNamed("ProductToken")) {
                                if (param.isGet()) {
                                    return this.productToken.getText();
                                }
                                this.productToken.setText(param.getValue());
                            }
                            else if (param.isNamed("Region")) {
                                if (param.isGet()) {
                                    return this.getRegion();
                                }
                                this.setRegion(param.getValue());
                            }
                            else if (param.isNamed("ResponseCacheControl")) {
                                if (param.isGet()) {
                                    return this.responseCacheControl.getText();
                                }
                                this.responseCacheControl.setText(param.getValue());
                            }
                            else if (param.isNamed("ResponseContentDisposition")) {
                                if (param.isGet()) {
                                    return this.responseContentDisposition.getText();
                                }
                                this.responseContentDisposition.setText(param.getValue());
                            }
                            else if (param.isNamed("ResponseContentEncoding")) {
                                if (param.isGet()) {
                                    return this.responseContentEncoding.getText();
                                }
                                this.responseContentEncoding.setText(param.getValue());
                            }
                            else if (param.isNamed("ResponseContentLanguage")) {
                                if (param.isGet()) {
                                    return this.responseContentLanguage.getText();
                                }
                                this.responseContentLanguage.setText(param.getValue());
                            }
                            else if (param.isNamed("ResponseContentType")) {
                                if (param.isGet()) {
                                    return this.responseContentType.getText();
                                }
                                this.responseContentType.setText(param.getValue());
                            }
                            else if (param.isNamed("ResponseExpires")) {
                                if (param.isGet()) {
                                    return this.responseExpires.getText();
                                }
                                this.responseExpires.setText(param.getValue());
                            }
                            else if (param.isNamed("ResumableUploadState")) {
                                if (param.isGet()) {
                                    return this.getResumableUploadState();
                                }
                                this.setResumableUploadState(param.getValue());
                            }
                            else if (param.isNamed("SendObjectACLs")) {
                                if (param.isGet()) {
                                    return this.sendObjectAcls ? "True" : "False";
                                }
                                this.sendObjectAcls = param.getBooleanValue();
                            }
                            else if (param.isNamed("SessionToken")) {
                                if (param.isGet()) {
                                    return this.sessionToken.getText();
                                }
                                this.sessionToken.setText(param.getValue());
                            }
                            else if (param.isNamed("SignatureVersion")) {
                                if (param.isGet()) {
                                    return this.signatureVersion.getText();
                                }
                                this.signatureVersion.setText(param.getValue());
                            }
                            else if (param.isNamed("SignCustomRequest")) {
                                if (param.isGet()) {
                                    return this.signCustom ? "True" : "False";
                                }
                                this.signCustom = param.getBooleanValue();
                            }
                            else if (param.isNamed("SigningTime")) {
                                if (param.isGet()) {
                                    return "" + this.signingTime;
                                }
                                this.signingTime = param.getLongValue();
                            }
                            else if (param.isNamed("SimpleUploadLimit")) {
                                if (param.isGet()) {
                                    return "" + this.getSimpleUploadLimit();
                                }
                                this.setSimpleUploadLimit(param.getLongValue());
                            }
                            else if (param.isNamed("StorageClass")) {
                                if (param.isGet()) {
                                    return this.storageClass.getText();
                                }
                                // Rejects a value that starts with a digit (code 202). Otherwise
                                // the value is stored trimmed, lower-cased for provider 7 and
                                // upper-cased elsewhere; for example ' standard_ia ' becomes
                                // 'STANDARD_IA'.
                                if (param.getValue().length() > 0 && param.getValue().charAt(0) >= '0' && param.getValue().charAt(0) <= '9') {
                                    throw new DriverException2(202, "Invalid StorageClass value, must be set to a StorageClass name");
                                }
                                if (this.provider == 7) {
                                    this.storageClass.setText(param.getValue().trim().toLowerCase());
                                }
                                else {
                                    this.storageClass.setText(param.getValue().trim().toUpperCase());
                                }
                            }
                            else if (param.isNamed("StorePrefixList")) {
                                if (param.isGet()) {
                                    return this.isStorePrefixList() ? "True" : "False";
                                }
                                this.setStorePrefixList(param.getBooleanValue());
                            }
                            else if (param.isNamed("URL") || param.isNamed("ServiceProviderURL")) {
                                if (param.isGet()) {
                                    return this.getEndpoint();
                                }
                                this.setEndpoint(param.getValue());
                            }
                            else if (param.isNamed("UseEC2RoleCreds") || param.isNamed("UseEC2RoleCredentials")) {
                                if (param.isGet()) {
                                    return this.useEc2RoleCreds ? "True" : "False";
                                }
                                this.useEc2RoleCreds = param.getBooleanValue();
                            }
                            else if (param.isNamed("UseECSRoleCreds") || param.isNamed("UseECSRoleCredentials")) {
                                if (param.isGet()) {
                                    return this.useEcsRoleCreds ? "True" : "False";
                                }
                                this.useEcsRoleCreds = param.getBooleanValue();
                            }
                            else if (param.isNamed("UseAnonymousAuthentication")) {
                                if (param.isGet()) {
                                    return this.anonymousAuth ? "True" : "False";
                                }
                                this.anonymousAuth = param.getBooleanValue();
                            }
                            else if (param.isNamed("UseFirewallForEC2CredsRetrieval")) {
                                if (param.isGet()) {
                                    return this.useFirewallForEc2 ? "True" : "False";
                                }
                                this.useFirewallForEc2 = param.getBooleanValue();
                            }
                            else if (param.isNamed("IMDSVersion")) {
                                if (param.isGet()) {
                                    return this.imdsVersion + "";
                                }
                                this.imdsVersion = param.getIntValue();
                            }
                            else if (param.isNamed("IMDSv2SessionTokenDuration")) {
                                if (param.isGet()) {
                                    return this.imdsSessionDuration + "";
                                }
                                this.imdsSessionDuration = param.getLongValue();
                            }
                            else if (param.isNamed("UseLegacyListObjectsAPI")) {
                                if (param.isGet()) {
                                    return this.legacyListObjects ? "True" : "False";
                                }
                                this.legacyListObjects = param.getBooleanValue();
                            }
                            else if (param.isNamed("UseServerSideEncryption")) {
                                if (param.isGet()) {
                                    return this.isUseSse() ? "True" : "False";
                                }
                                this.setUseSse(param.getBooleanValue());
                            }
                            else if (param.isNamed("UserToken")) {
                                if (param.isGet()) {
                                    return this.userToken.getText();
                                }
                                this.userToken.setText(param.getValue());
                            }
                            else if (param.isNamed("UseTransferAcceleration")) {
                                if (param.isGet()) {
                                    return this.transferAcceleration ? "True" : "False";
                                }
                                this.setTransferAccelerationInternal(param.getBooleanValue());
                            }
                            else if (param.isNamed("UseVirtualHosting")) {
                                if (param.isGet()) {
                                    return this.isVirtualHosting() ? "True" : "False";
                                }
                                this.setVirtualHosting(param.getBooleanValue());
                            }
                            else if (param.isNamed("EncodeSlashInObjectName")) {
                                if (param.isGet()) {
                                    return this.encodeSlashInName ? "True" : "False";
                                }
                                this.encodeSlashInName = param.getBooleanValue();
                            }
                            else if (param.isNamed("AccessPolicyBody")) {
                                if (param.isGet()) {
                                    return this.accessPolicyBody.getText();
                                }
                                this.accessPolicyBody.setText(param.getValue());
                            }
                            else if (param.isNamed("AssumeRoleARN")) {
                                if (param.isGet()) {
                                    return this.assumeRoleArn.getText();
                                }
                                this.assumeRoleArn.setText(param.getValue());
                            }
                            else if (param.isNamed("AssumeRoleSessionName")) {
                                if (param.isGet()) {
                                    return this.assumeRoleSessionName.getText();
                                }
                                this.assumeRoleSessionName.setText(param.getValue());
                            }
                            else if (param.isNamed("AssumeRoleDuration")) {
                                if (param.isGet()) {
                                    return this.assumeRoleDuration + "";
                                }
                                this.assumeRoleDuration = param.getIntValue();
                            }
                            else if (param.isNamed("AssumeRolePrincipalARN")) {
                                if (param.isGet()) {
                                    return this.assumeRolePrincipalArn;
                                }
                                this.assumeRolePrincipalArn = param.getRawValue();
                            }
                            else if (param.isNamed("AssumeRoleSAMLAssertion")) {
                                if (param.isGet()) {
                                    return this.assumeRoleSamlAssertion;
                                }
                                this.assumeRoleSamlAssertion = param.getRawValue();
                            }
                            else if (param.isNamed("")) {
                                if (param.isGet()) {
                                    return this.adfsEndpoint;
                                }
                                this.adfsEndpoint = param.getRawValue();
                            }
                            else if (param.isNamed("ADFSRelyingParty")) {
                                if (param.isGet()) {
                                    return this.adfsRelyingParty;
                                }
                                this.adfsRelyingParty = param.getRawValue();
                            }
                            else if (param.isNamed("ADFSAuthScheme")) {
                                if (param.isGet()) {
                                    return this.adfsAuthScheme + "";
                                }
                                this.adfsAuthScheme = param.getIntValue();
                            }
                            else if (param.isNamed("")) {
                                if (param.isGet()) {
                                    return this.adfsUser;
                                }
                                this.adfsUser = param.getRawValue();
                            }
                            else {
                                if (!param.isNamed("ADFSPassword")) {
                                    // Every name not handled above goes to the base class, and its
                                    // result is returned.
                                    return super.processConfig(param);
                                }
                                if (param.isGet()) {
                                    return this.adfsPassword;
                                }
                                this.adfsPassword = param.getRawValue();
                            }
                        }
                    }
                }
            }
        }
        // Reached after any set, and after a get on a PartInfo or Prefix index that was out of
        // range.
        return "";
    }

    /**
     * Deletes the multipart upload with this id using method code 6; putObject calls it to discard
     * an upload after a failed step.
     */
    public void abortMultipartUpload(final String objectName, final String uploadId) {
        this.requireBucket();
        this.checkRequired(uploadId, "UploadId must be specified when calling this method.");
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParam("uploadId", uploadId);
        this.sendHttp(uri.getText(), 6, "");
    }

    /**
     * Queues a metadata header for the next upload, copy or compose; getObjectInfo replaces the
     * whole list with the headers from its response.
     */
    public void addMetaHeader(final String name, final String value) {
        this.checkRequired(name, "Name must be specified when calling this method.");
        final HeaderEntry header = new HeaderEntry();
        header.setName(name);
        header.setValue(value);
        this.metaHeaders.add(header);
    }

    /**
     * Queued through addPair; applyRequestParams later sends it as a query parameter.
     */
    public void addExtraHeader(final String name, final String value) {
        this.addPair(this.extraHeaders, name, value, false);
    }

    /**
     * Appends the current input (payload bytes, a pending file name or a pending stream) to an
     * existing object, or uploads it as a new object when getObjectInfo reports 404. Every part
     * except the last must be at least 5 MiB, so the existing size picks the route. From 5 MiB up,
     * the object is copied server-side as part 1 and the new data sent as part 2. Smaller objects
     * are downloaded, the new data appended, and the result uploaded simply or as a 5 MiB first
     * part plus the remainder.
     */
    public void putObject(final String objectName) {
        this.checkSupported(12);
        boolean exists = true;
        try {
            // Fills objectList with a single record for the existing object, whose size is read
            // below.
            this.getObjectInfo(objectName);
        }
        catch (DriverException2 ex) {
            // Only a 404 means there is no such object; any other failure is rethrown.
            if (!this.statusOf(this.lastStatus).equals("404")) {
                throw ex;
            }
            exists = false;
        }
        if (exists) {
            if (((ObjectInfo)this.objectList().get(0)).getSize() >= 5242880L) {
                String uploadId = "";
                try {
                    // copyPart throws for provider 2, so that provider fails here and the upload
                    // that was just started is aborted.
                    uploadId = this.initiateMultipartUpload(objectName);
                    this.copyPart(objectName, this.getBucket(), objectName, 1, uploadId);
                    this.uploadPart(objectName, 2, uploadId);
                    this.completeMultipartUpload(objectName, uploadId);
                }
                catch (DriverException2 ex2) {
                    // Aborts only if initiation returned an id, then rethrows the original error.
                    if (uploadId.length() > 0) {
                        this.abortMultipartUpload(objectName, uploadId);
                    }
                    throw ex2;
                }
            }
            else {
                // The pending inputs are moved aside and cleared because getObjectHeaders reads
                // the existing object into payload, and the later uploads must see them only as
                // data appended after it.
                final TextBuffer existingFileName = new TextBuffer();
                final TextBuffer existingBytes = new TextBuffer();
                InputStream existingStream = null;
                if (this.payload.length() > 0) {
                    existingBytes.copyFrom(this.payload);
                    this.payload.clear();
                }
                if (this.pendingText.length() > 0) {
                    existingFileName.copyFrom(this.pendingText);
                    this.pendingText.clear();
                }
                if (this.pendingStream != null) {
                    existingStream = this.pendingStream;
                    this.pendingStream = null;
                }
                // After this call, payload holds the existing object's bytes.
                this.getObjectHeaders(objectName);
                if (existingBytes.length() > 0) {
                    // The new bytes go after the existing content; uploadSimpleObject may still
                    // switch to multipart if the total exceeds uploadLimit.
                    this.payload.append(existingBytes.getBytes(), existingBytes.length());
                    this.uploadSimpleObject(objectName);
                }
                if (existingFileName.length() > 0) {
                    final long fileSize = this.fileLength(existingFileName.getText());
                    try {
                        final InputStream fin = new FileInputStream(existingFileName.getText());
                        // Worked example: a 3 MiB object plus a 4 MiB file totals 7 MiB, so 2 MiB
                        // (5242880 minus 3145728) is read from the file to make part 1 exactly 5
                        // MiB, and the rest of the file streams as part 2.
                        if (this.payload.length() + fileSize > 5242880L) {
                            final byte[] buf = new byte[5242880 - this.payload.length()];
                            final int len = fin.read(buf);
                            this.payload.append(buf, len);
                            String uploadId2 = "";
                            try {
                                uploadId2 = this.initiateMultipartUpload(objectName);
                                this.uploadPart(objectName, 1, uploadId2);
                                this.payload.clear();
                                this.pendingStream = fin;
                                // With payload cleared, uploadPart sends the rest of the file from
                                // pendingStream as the final part.
                                this.uploadPart(objectName, 2, uploadId2);
                                this.completeMultipartUpload(objectName, uploadId2);
                            }
                            catch (DriverException2 ex3) {
                                if (uploadId2.length() > 0) {
                                    this.abortMultipartUpload(objectName, uploadId2);
                                }
                                throw ex3;
                            }
                        }
                        else {
                            // The total fits in 5 MiB, so one read of up to 5 MiB takes the whole
                            // file and the result goes up in one request.
                            final byte[] buf = new byte[5242880];
                            final int len = fin.read(buf);
                            this.payload.append(buf, len);
                            this.uploadSimpleObject(objectName);
                        }
                    }
                    catch (Exception ex4) {}
                }
                if (existingStream != null) {
                    // The stream's length is unknown, so it is probed by reading enough to fill
                    // payload to 5 MiB. A short read means the stream has ended and a simple
                    // upload follows; a full read means more may remain, and the multipart route
                    // streams the rest as part 2.
                    final int remain = 5242880 - this.payload.length();
                    final byte[] buf = new byte[remain];
                    try {
                        final int len = existingStream.read(buf);
                        this.payload.append(buf, len);
                        if (len < remain) {
                            this.uploadSimpleObject(objectName);
                        }
                        else {
                            String uploadId2 = "";
                            try {
                                uploadId2 = this.initiateMultipartUpload(objectName);
                                this.uploadPart(objectName, 1, uploadId2);
                                this.payload.clear();
                                this.pendingStream = existingStream;
                                this.uploadPart(objectName, 2, uploadId2);
                                this.completeMultipartUpload(objectName, uploadId2);
                            }
                            catch (DriverException2 ex3) {
                                if (uploadId2.length() > 0) {
                                    this.abortMultipartUpload(objectName, uploadId2);
                                }
                                throw ex3;
                            }
                        }
                    }
                    catch (Exception ex5) {}
                }
            }
        }
        else {
            // New object: the pending input is uploaded as it is.
            this.uploadSimpleObject(objectName);
        }
    }

    /**
     * Sends a bodiless request (method code 3) to the bucket URL. Success means the bucket exists,
     * 404 means it does not, and any other status is rethrown.
     */
    public boolean checkBucketExists() {
        this.requireBucket();
        final TextBuffer uri = new TextBuffer();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        try {
            this.sendHttp(uri.getText(), 3, "");
            return true;
        }
        catch (DriverException2 ex) {
            if (this.parseIntValue(this.statusOf(this.currentStatus())) == 404) {
                return false;
            }
            throw ex;
        }
    }

    /**
     * Finishes a multipart upload by posting its part list. Entries in partInfos are used when
     * present; otherwise every page of the service's part listing is fetched. The completed
     * object's ETag is stored. partInfos, inMultipart and the request state are reset in finally,
     * whether or not the call succeeds.
     */
    public void completeMultipartUpload(final String objectName, final String uploadId) {
        this.requireBucket();
        this.checkRequired(objectName, "ObjectName must be specified when calling this method.");
        this.checkRequired(uploadId, "UploadId must be specified when calling this method.");
        try {
            // While inMultipart is set, sendRequest leaves the connection open between the listing
            // and completion requests; the disconnect makes the sequence start from a fresh
            // connection.
            this.inMultipart = true;
            this.disconnect();
            final TextBuffer conf = new TextBuffer();
            conf.setText("<CompleteMultipartUpload>");
            if (this.partInfos.size() > 0) {
                for (int i = 0; i < this.partInfos.size(); ++i) {
                    // Each entry must be exactly 'number;etag'; for example '1;e1' becomes
                    // <Part><PartNumber>1</PartNumber><ETag>e1</ETag></Part>. Entries with any
                    // other field count are skipped.
                    final String[] args = StringUtils3.split(this.partInfos.get(i), ";");
                    if (args.length == 2) {
                        conf.appendFormat("<Part><PartNumber>%s</PartNumber><ETag>%s</ETag></Part>", args[0], args[1]);
                    }
                }
            }
            else {
                final Vector parts = new Vector();
                // scratch is the part-number marker: empty asks for the first page, and
                // listPartsPage leaves it empty after the last page, which ends the loop.
                this.scratch.clear();
                do {
                    // -1 sends no max-parts, and false suppresses the onLog callback for each
                    // part.
                    this.listPartsPage(objectName, uploadId, -1, false, parts, this.scratch);
                } while (this.scratch.length() > 0);
                for (int i = 0; i < parts.size(); ++i) {
                    final PartInfo part = (PartInfo)parts.get(i);
                    conf.appendFormat("<Part><PartNumber>%d</PartNumber><ETag>%s</ETag></Part>", Integer.valueOf(part.getPartNumber()), part.getETag());
                }
            }
            conf.append("</CompleteMultipartUpload>");
            final TextBuffer uri = new TextBuffer();
            this.buildPath(this.bucket.getText(), objectName, uri);
            this.addQueryParam("uploadId", uploadId);
            this.sendHttp(uri.getText(), 2, conf.getText());
            // The body is checked for an Error element even after a successful send, because the
            // completion result is reported in the response body.
            this.checkErrorResponse();
            this.responseParser.setXPath("/CompleteMultipartUploadResult/ETag");
            this.eTag.setText(this.responseParser.getXText());
        }
        finally {
            this.partInfos.clear();
            this.inMultipart = false;
            this.cleanupRequest();
        }
    }

    /**
     * Asks the service to build one object from the objects currently in objectList, in list
     * order. Only providers 2 and 3 proceed; for any other, checkSupported is called with the
     * provider's own number and always throws. Provider 2 lists components by Name and also sends
     * metadata, ACL and object headers; provider 3 lists them by Key.
     */
    public void composeObject(final String objectName) throws DriverException2 {
        if (this.provider != 2 && this.provider != 3) {
            this.checkSupported(this.provider);
        }
        this.requireBucket();
        // Throws code 700 when objectList is empty; callers fill it with the component objects
        // first.
        if (this.objectList().size() == 0) {
            throw new DriverException2(700, "You must supply the names of the Objects to compose together when calling this method.");
        }
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new ConfigFlags();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParam("compose", "");
        if (this.provider == 2) {
            if (this.metaHeaders.size() > 0) {
                this.addHeader("x-amz-metadata-directive", "REPLACE");
            }
            if (this.sendObjectAcls) {
                this.addAclHeader();
            }
            this.addObjectHeaders();
        }
        conf.setText("<ComposeRequest>");
        for (int i = 0; i < this.objectList().size(); ++i) {
            final ObjectInfo object = (ObjectInfo)this.objectList().get(i);
            if (this.provider == 2) {
                conf.appendFormat("<Component><Name>%s</Name></Component>", new Object[] { object.getName() });
            }
            else {
                conf.appendFormat("<Component><Key>%s</Key></Component>", new Object[] { object.getName() });
            }
        }
        conf.append("</ComposeRequest>");
        this.sendHttp(uri.getText(), 5, conf.getText());
    }

    /**
     * Copies srcObjectName from the current bucket to destObjectName in destBucket, which defaults
     * to the current bucket. The source is sent in x-amz-copy-source as '/bucket/object' with both
     * parts encoded. A versionId goes into that source as a query for most providers, and into a
     * separate generation header for provider 2.
     */
    public void copyObject(final String srcObjectName, String destBucket, final String destObjectName) {
        this.requireBucket();
        this.checkName(destObjectName, "DestObjectName must be specified when calling this method.", true);
        if (textLength(destBucket) == 0) {
            destBucket = this.bucket.getText();
        }
        final TextBuffer dest = new TextBuffer();
        final TextBuffer source = new TextBuffer();
        this.buildPath(destBucket, destObjectName, dest);
        source.setText("/");
        source.appendEncoded(this.bucket.getText());
        source.appendChar('/');
        source.appendEncoded(srcObjectName);
        if (this.versionId.length() > 0) {
            if (this.provider != 2) {
                source.append("?versionId=");
                source.appendEncoded(this.versionId.getText());
            }
            else {
                this.addHeader("x-goog-copy-source-generation", this.versionId.getText());
            }
        }
        // ACL headers are omitted for providers 4 and 10, and the storage class for provider 7.
        if (this.sendObjectAcls && this.provider != 4 && this.provider != 10) {
            this.addAclHeader();
        }
        this.addHeader("x-amz-copy-source", source.getText());
        if (this.storageClass.length() > 0 && this.provider != 7) {
            this.addHeader("x-amz-storage-class", this.storageClass.getText());
        }
        // Supplying meta headers replaces the object's metadata instead of copying the source's.
        if (this.metaHeaders.size() > 0) {
            this.addHeader("x-amz-metadata-directive", "REPLACE");
            this.addMetaRequestHeaders();
        }
        if (this.useServerSideEncryption && this.provider == 0) {
            this.addHeader("x-amz-server-side-encryption", "AES256");
        }
        this.sendHttp(dest.getText(), 5, "");
        // An error document in a successful response is turned into an exception.
        this.checkErrorResponse();
    }

    /**
     * Copies, then deletes from the current bucket. If the copy throws, nothing is deleted; the
     * delete carries any versionId that was set.
     */
    public void moveObject(final String srcObjectName, final String destBucket, final String destObjectName) {
        this.copyObject(srcObjectName, destBucket, destObjectName);
        this.deleteObject(srcObjectName);
    }

    /**
     * Copies a byte range, or the whole object, from the current bucket as part partNumber of
     * destUploadId on destObjectName in destBucket; throws for provider 2. Records
     * 'partNumber;ETag' in lastPartInfo, and for providers 10 and 12 also in partInfos, which
     * completeMultipartUpload then uses.
     */
    public void copyPart(final String srcObjectName, final String destBucket, final String destObjectName, final int partNumber, final String destUploadId) {
        this.checkSupported(2);
        this.requireBucket();
        this.checkName(srcObjectName, "SrcObjectName must be specified when calling this method.", true);
        this.checkName(destBucket, "DestBucket must be specified when calling this method.", true);
        this.checkName(destObjectName, "DestObjectName must be specified when calling this method.", true);
        this.checkRequired(destUploadId, "DestUploadId must be specified when calling this method.");
        final TextBuffer dest = new TextBuffer();
        final TextBuffer source = new TextBuffer();
        this.buildPath(destBucket, destObjectName, dest);
        this.addQueryParamInt("partNumber", partNumber);
        this.addQueryParam("uploadId", destUploadId);
        source.setText("/");
        source.appendEncoded(this.bucket.getText());
        source.appendChar('/');
        source.appendEncoded(srcObjectName);
        this.addHeader("x-amz-copy-source", source.getText());
        if (this.copyPartRange.length() > 0) {
            source.setText("bytes=");
            source.append(this.copyPartRange.getText());
            this.addHeader("x-amz-copy-source-range", source.getText());
        }
        if (this.metaHeaders.size() > 0) {
            this.addHeader("x-amz-metadata-directive", "REPLACE");
        }
        this.sendHttp(dest.getText(), 5, "");
        this.selectPath("/CopyPartResult/ETag");
        this.lastPartInfo = partNumber + ";" + StringUtils3.trimChars(this.elementText(), new char[]{});
        if (this.provider == 10 || this.provider == 12) {
            this.partInfos.add(this.lastPartInfo);
        }
    }

    /**
     * Creates the current bucket. It adds an ACL header except for provider 10, and a
     * LocationConstraint body where one applies; otherwise an empty body is sent.
     */
    public void createBucket() {
        this.requireBucket();
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new TextBuffer();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        if (this.provider != 10) {
            this.addAclHeader();
        }
        // Provider 7 builds the constraint from the last dot-separated segment of the region, a
        // '-', and the storage class; for example region 'us-south' and class 'standard' give
        // 'us-south-standard'. Without a storage class, no body is sent.
        if (this.provider == 7) {
            if (this.storageClass.length() > 0) {
                this.scratch.setText(this.region.getText());
                int dotPos;
                if ((dotPos = this.scratch.lastIndexOfChar('.')) >= 0) {
                    this.scratch.dropBefore(dotPos + 1);
                }
                this.scratch.appendChar('-');
                this.scratch.append(this.storageClass.getText());
                conf.setFormat("<CreateBucketConfiguration><LocationConstraint>%s</LocationConstraint></CreateBucketConfiguration>", new Object[] { this.scratch.getText() });
            }
        }
        else if (this.provider != 1 && this.region.length() > 0 && !this.region.isText(this.defaultRegion())) {
            conf.setFormat("<CreateBucketConfiguration><LocationConstraint>%s</LocationConstraint></CreateBucketConfiguration>", new Object[] { this.region.getText() });
        }
        this.sendHttp(uri.getText(), 5, conf.getText());
    }

    /**
     * Uploads the pending input in one request. If uploadLimit is set and the input is larger,
     * uploadLargeObject handles it instead. The response ETag is stored.
     */
    public void uploadSimpleObject(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        if (this.uploadLimit != -1L) {
            // prepareInput runs first so inputLength sees the current input.
            this.prepareInput();
            final long len = this.inputLength(this.payload);
            if (len > this.uploadLimit) {
                this.uploadLargeObject(objectName, len);
                return;
            }
        }
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        super.setContentType(this.contentType.getText());
        this.addObjectHeaders();
        if (this.sendObjectAcls && this.provider != 4 && this.provider != 10) {
            this.addAclHeader();
        }
        if (this.storageClass.length() > 0 && this.provider != 7) {
            this.addHeader("x-amz-storage-class", this.storageClass.getText());
        }
        this.uploadFile(uri.getText(), 5, this.includeObjectMd5);
        this.eTag.setText(this.responseHeader("ETag"));
    }

    /**
     * Deletes the current bucket; for provider 3, forceDeleteNonEmpty adds force_delete=true.
     */
    public void deleteBucket() {
        this.requireBucket();
        final TextBuffer uri = new TextBuffer();
        this.buildUrl(this.bucket.getText(), "", false, uri);
        if (this.provider == 3 && this.forceDeleteNonEmpty) {
            this.addQueryParam("force_delete", "true");
        }
        this.sendHttp(uri.getText(), 6, "");
    }

    /**
     * Deletes an object, or one version of it when versionId is set.
     */
    public void deleteObject(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParamIfSet(this.getVersionParamName(), this.versionId.getText());
        this.sendHttp(uri.getText(), 6, "");
    }

    /**
     * Returns the current bucket's region. Provider 10 answers 'auto' without a request, provider
     * 7 scans the extended bucket list, and all others query the bucket's location subresource.
     */
    public String getBucketLocation() {
        if (this.provider == 10) {
            return "auto";
        }
        this.requireBucket();
        if (this.provider != 7) {
            final TextBuffer uri = new TextBuffer();
            this.buildPath(this.bucket.getText(), "", uri);
            this.addQueryParam("location", "");
            this.sendHttp(uri.getText(), 1, "");
            // Provider 5 nests the value in a different root element.
            this.selectPath((this.provider != 5) ? "/LocationConstraint" : "/CreateBucketConfiguration/LocationConstraint");
            this.scratch.setText(this.elementText());
            this.scratch.toLowerCase();
            // An empty constraint for provider 0 is returned as us-east-1.
            if (this.provider == 0 && this.scratch.length() == 0) {
                this.scratch.setText("us-east-1");
            }
            // For provider 9 an empty value means the bucket is missing; otherwise the configured
            // region is returned rather than the response value.
            if (this.provider == 9) {
                if (this.scratch.length() == 0) {
                    throw new DriverException2(600, "NoSuchBucket: The specified bucket does not exist.");
                }
                this.scratch.setText(this.region.getText());
            }
            return this.scratch.getText();
        }
        // Provider 7 path: lists all buckets with extended details from the bare endpoint and
        // finds the current bucket by name.
        this.addQueryParam("extended", "");
        this.sendHttp(this.getEndpointPath(), 1, "");
        this.selectPath("/ListAllMyBucketsResult/Buckets");
        final int count = this.childCount();
        for (int i = 1; i <= count; ++i) {
            this.selectIndexedPath("/ListAllMyBucketsResult/Buckets", i, "/Name");
            if (this.bucket.isText(this.elementText())) {
                this.selectIndexedPath("/ListAllMyBucketsResult/Buckets", i, "/LocationConstraint");
                this.scratch.setText(this.elementText());
                // Drops the storage-class suffix that createBucket appended; for example
                // 'us-south-standard' becomes 'us-south'.
                this.scratch.keepRange(0, this.scratch.lastIndexOfChar('-'));
                return this.scratch.getText();
            }
        }
        throw new DriverException2(600, "NoSuchBucket: The specified bucket does not exist.");
    }

    /**
     * Builds a presigned GET URL for the object instead of sending a request; throws for providers
     * 2 and 8. Version, response-* overrides and extra parameters are queued, the signing region
     * is detected from the URL, and signV4 is called in query mode with an unsigned payload and
     * the given expiration. appendQuery then writes the URL with every queued parameter into
     * scratch, which is returned. cleanupRequest runs even on failure.
     */
    public String readObject(final String objectName, final int expiration) {
        this.checkSupported(2);
        this.checkSupported(8);
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        this.scratch.clear();
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        try {
            final TextBuffer regionText = new TextBuffer();
            this.addQueryParamIfSet(this.getVersionParamName(), this.versionId.getText());
            this.addQueryParamIfSet("response-cache-control", this.responseCacheControl.getText());
            this.addQueryParamIfSet("response-content-disposition", this.responseContentDisposition.getText());
            this.addQueryParamIfSet("response-content-encoding", this.responseContentEncoding.getText());
            this.addQueryParamIfSet("response-content-language", this.responseContentLanguage.getText());
            this.addQueryParamIfSet("response-content-type", this.responseContentType.getText());
            this.addQueryParamIfSet("response-expires", this.responseExpires.getText());
            // true skips extra parameters whose names are already queued, so the explicit response
            // overrides win.
            this.applyRequestParams(true);
            this.detectRegion(uri.getText(), regionText);
            this.configureSigner();
            this.signer.setExpiration(expiration);
            this.signer.signV4(true, "GET", regionText.getText(), uri.getText(), this.requestHeaders, this.responseHeaders, "UNSIGNED-PAYLOAD", this.scratch);
            this.appendQuery(uri.getText(), this.scratch);
        }
        finally {
            this.cleanupRequest();
        }
        return this.scratch.getText();
    }

    /**
     * Downloads the object, or the range that buildRange supplies, into payload and records ETag
     * and Content-Range. endDownload runs in finally, before the body is read into payload.
     */
    public void getObjectHeaders(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        final TextBuffer uri = new TextBuffer();
        final TextBuffer range = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParamIfSet(this.getVersionParamName(), this.versionId.getText());
        // A bare ETag gets quotes added, so abc becomes "abc"; '*' and values that already start
        // or end with a quote are left alone.
        if (this.ifMatch.length() > 0 && !this.ifMatch.isText("*") && !this.ifMatch.startsWith("\"") && !this.ifMatch.endsWith("\"")) {
            this.ifMatch.setText("\"" + this.ifMatch.getText() + "\"");
        }
        this.addHeaderIfSet("If-Match", this.ifMatch.getText());
        // An empty range adds no Range header.
        this.buildRange(range);
        this.addHeaderIfSet("Range", range.getText());
        try {
            this.setDownloadMode(true);
            this.setStreamMode(true);
            this.sendDownload(uri.getText(), 1, "", false);
        }
        finally {
            this.endDownload();
        }
        this.readResponseBody(this.payload, true);
        this.eTag.setText(this.responseHeader("ETag"));
        this.contentRange.setText(this.responseHeader("Content-Range"));
        if (this.contentRange.length() > 0) {
            final int p = this.contentRange.indexOf("bytes ");
            if (p >= 0) {
                this.contentRange.dropBefore(p + 6);
            }
        }
    }

    /**
     * Fetches one object's metadata with a bodiless request and replaces objectList with that
     * single record. It then reloads metaHeaders from the response and reports the record through
     * onRecord and each metadata header through onWarning.
     */
    public void getObjectInfo(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        final ObjectInfo obj = this.newObject();
        this.fillObjectInfo(objectName, this.versionId.getText(), (ObjectType)obj);
        this.objectList().clear();
        this.objectList().add(obj);
        this.metaHeaders.clear();
        // metaHeaders is cleared first, so only this response's metadata remains.
        this.loadMetaHeaders();
        this.onRecord(this.bucket.getText(), obj.getName(), obj.getETag(), obj.getSize(), obj.getLastModified(), obj.getOwnerDisplayName(), obj.getOwnerId(), obj.getUploadId(), obj.getVersionId(), obj.isDeleteMarker(), obj.isLatest());
        for (int i = 0; i < this.metaHeaders.size(); ++i) {
            final HeaderEntry hdr = (HeaderEntry)this.metaHeaders.get(i);
            this.onWarning(hdr.getName(), hdr.getValue());
        }
    }

    /**
     * Lists the account's buckets, one page per call. The same configuration checks as in buildUrl
     * run here because this request uses the endpoint directly. Providers 0, 1, 3, 10 and 11 send
     * max-buckets and the saved continuation token. bucketList is cleared unless appendResults is
     * on and a saved token exists, and the next token, or empty, is stored.
     */
    public void checkBuckets() {
        if (this.provider == 255 && this.urlOverride.length() == 0) {
            throw new DriverException2(202, "The URL configuration setting must be set when the custom service provider is selected.");
        }
        if (this.provider == 8 && this.oracleNamespace.length() == 0) {
            throw new DriverException2(202, "The OracleNamespace configuration setting must be set before any requests can be made.");
        }
        if (this.provider == 10 && this.cloudflareAccountId.length() == 0) {
            throw new DriverException2(202, "The CloudflareAccountID configuration setting must be set before any requests can be made.");
        }
        final TextBuffer uri = new TextBuffer();
        if (this.provider == 0 || this.provider == 10 || this.provider == 1 || this.provider == 3 || this.provider == 11) {
            this.addQueryParamIntIf(this.maxBuckets > 0, "max-buckets", this.maxBuckets);
            this.addQueryParamTextIf(this.bucketMarker.length() > 0, "continuation-token", this.bucketMarker.getText());
        }
        // Provider 13 lists buckets from a fixed service host instead of the regional endpoint.
        if (this.provider == 13) {
            uri.setText("service.cos.myqcloud.com");
        }
        else {
            uri.setText(this.getEndpointPath());
        }
        this.sendHttp(uri.getText(), 1, "");
        if (!this.appendResults || this.bucketMarker.length() == 0) {
            this.bucketList().clear();
        }
        this.parseBucketList();
        if (this.hasPath("/ListAllMyBucketsResult/ContinuationToken")) {
            this.selectPath("/ListAllMyBucketsResult/ContinuationToken");
            this.bucketMarker.setText(this.elementText());
        }
        else {
            this.bucketMarker.clear();
        }
    }

    /**
     * Runs checkBuckets, which lists the buckets again; nothing is removed.
     */
    public void clearAllBuckets() {
        this.checkBuckets();
    }

    /**
     * Lists in-progress multipart uploads in the current bucket (listPage type 1).
     */
    public void listBuckets2Start() {
        this.requireBucket();
        this.listPage(1);
    }

    /**
     * Lists one page of objects in the current bucket (listPage type 0); repeat while
     * continuationToken is non-empty.
     */
    public void listObjects() {
        this.requireBucket();
        this.listPage(0);
    }

    /**
     * Lists one page of parts for an upload into partList, reporting each through onLog, with
     * partNumberMarker as the cursor.
     */
    public void uploadPartById(final String objectName, final String uploadId) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        this.checkRequired(uploadId, "UploadId must be specified when calling this method");
        this.listPartsPage(objectName, uploadId, this.maxParts, true, this.partList(), this.partNumberMarker);
    }

    /**
     * Lists one page of object versions (listPage type 2), paging through versionIdMarker.
     */
    public void listObjectVersions() {
        this.requireBucket();
        this.listPage(2);
    }

    /**
     * Sends a caller-defined request to the endpoint root, a bucket or an object. The method name
     * is parsed with code 1 as the default, and only the codes for GET, HEAD, POST, PUT and DELETE
     * are accepted. The body is read into payload, ETag and Content-Range are recorded, and any
     * response text is passed to processResponseText.
     */
    public void putBucketAccessPolicy(final String httpMethod, final String objectName, final String requestBody) {
        // An object name requires a bucket; with neither set, the request goes to the bare
        // endpoint.
        if (this.bucket.length() == 0 && textLength(objectName) > 0) {
            throw new DriverException2(202, "The Bucket property must be set if ObjectName is non-empty.");
        }
        final int method = this.parseMethod(httpMethod, 1);
        if (method != 1 && method != 3 && method != 2 && method != 5 && method != 6) {
            throw new DriverException2(202, "HttpMethod must be GET, HEAD, POST, PUT, or DELETE.");
        }
        final TextBuffer uri = new TextBuffer();
        try {
            if (this.bucket.length() == 0) {
                uri.setText(this.getEndpointPath());
            }
            else {
                this.buildPath(this.bucket.getText(), objectName, uri);
            }
            if (textLength(objectName) > 0) {
                this.addQueryParamIfSet(this.getVersionParamName(), this.versionId.getText());
            }
            this.addHeaderIfSet("Content-Disposition", this.contentDisposition.getText());
            super.setContentType(this.contentType.getText());
            // With signing on, includeContentMd5 adds Content-MD5 for this request only; with
            // signing off, the request goes unsigned. finally always resets anonymousAuth, so the
            // unsigned mode never outlives the call.
            if (this.signCustom) {
                if (this.includeContentMd5) {
                    this.needsContentMd5 = true;
                }
            }
            else {
                this.anonymousAuth = true;
            }
            this.prepareResponse(true, -1L, false);
            this.sendHttp(uri.getText(), method, requestBody);
        }
        finally {
            this.anonymousAuth = false;
            this.cleanupRequest();
        }
        this.readResponseBody(this.payload, true);
        this.eTag.setText(this.responseHeader("ETag"));
        this.contentRange.setText(this.responseHeader("Content-Range"));
        if (this.contentRange.length() > 0) {
            final int p = this.contentRange.indexOf("bytes ");
            if (p >= 0) {
                this.contentRange.dropBefore(p + 6);
            }
        }
        if (this.hasResponseText()) {
            final TextBuffer xml = new TextBuffer();
            this.getResponseText(xml);
            this.processResponseText(xml);
        }
    }

    /**
     * Starts a multipart upload and returns its id, which is also stored in uploadId. Content
     * type, object headers, the ACL (except for providers 4 and 10) and the storage class (except
     * for providers 7 and 10) are attached to this initiating request.
     */
    public String initiateMultipartUpload(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParam("uploads", "");
        super.setContentType(this.contentType.getText());
        this.addObjectHeaders();
        if (this.sendObjectAcls && this.provider != 4 && this.provider != 10) {
            this.addAclHeader();
        }
        if (this.storageClass.length() > 0 && this.provider != 7 && this.provider != 10) {
            this.addHeader("x-amz-storage-class", this.storageClass.getText());
        }
        this.sendHttp(uri.getText(), 2, "");
        this.selectPath("/InitiateMultipartUploadResult/UploadId");
        this.uploadId.setText(this.elementText());
        return this.uploadId.getText();
    }

    /**
     * Writes the current bucket's access policy: accessPolicyBody as the body when it is set,
     * otherwise an ACL header from aclMode with no body. Throws for provider 11.
     */
    public void putBucketPolicy() {
        this.requireBucket();
        this.checkSupported(11);
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new TextBuffer();
        this.buildPath(this.bucket.getText(), "", uri);
        this.addQueryParam("", "");
        if (this.accessPolicyBody.length() > 0) {
            conf.setText(this.accessPolicyBody.getText());
        }
        else {
            this.addAclHeader();
        }
        this.sendHttp(uri.getText(), 5, conf.getText());
    }

    /**
     * Works like putBucketPolicy but for one object, including its versionId when set.
     */
    public void putObjectAccessPolicy(final String objectName) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        this.checkSupported(11);
        final TextBuffer uri = new TextBuffer();
        final TextBuffer conf = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParamIfSet(this.getVersionParamName(), this.versionId.getText());
        this.addQueryParam("", "");
        if (this.accessPolicyBody.length() > 0) {
            conf.setText(this.accessPolicyBody.getText());
        }
        else {
            this.addAclHeader();
        }
        this.sendHttp(uri.getText(), 5, conf.getText());
    }

    /**
     * Uploads the pending input as one part of an existing upload and records 'partNumber;ETag';
     * providers 10 and 12 also keep it in partInfos. Encryption is refused up front with code 601.
     */
    public void uploadPart(final String objectName, final int partNumber, final String uploadId) {
        this.requireBucket();
        this.checkName(objectName, "ObjectName must be specified when calling this method", true);
        this.checkRequired(uploadId, "UploadId must be specified when calling this method");
        if (this.isEncryptionEnabled()) {
            throw new DriverException2(601, "Encryption is not supported for multipart uploads.");
        }
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParamInt("partNumber", partNumber);
        this.addQueryParam("uploadId", uploadId);
        this.uploadFile(uri.getText(), 5, this.includePartMd5);
        this.lastPartInfo = partNumber + ";" + StringUtils3.trimChars(this.responseHeader("ETag"), new char[]{});
        if (this.provider == 10 || this.provider == 12) {
            this.partInfos.add(this.lastPartInfo);
        }
    }

    public int getProvider() {
        return this.provider;
    }

    /**
     * Switches the provider and resets everything tied to it: resumable upload, paging cursors,
     * storage class, listing mode, signed parameters, HTTPS and region. Throws 601 while
     * serviceProviderFixed is false. Setting the current value does nothing, and only 0 to 13 and
     * 255 are valid.
     */
    public void setProvider(final int value) {
        if (!this.serviceProviderFixed) {
            throw new DriverException2(601, "The S3 service provider cannot be changed from its current value.");
        }
        if (value == this.provider) {
            return;
        }
        if (value < 0 || (value >= 14 && value != 255)) {
            throw new DriverException2(202, "Invalid service provider.");
        }
        this.provider = value;
        this.resumableUploadPart = 0;
        this.uploadedBytes = 0L;
        this.resumableUploadState.clear();
        this.continuationToken.clear();
        this.bucketMarker.clear();
        this.partNumberMarker.clear();
        this.storageClass.clear();
        this.versionIdMarker.clear();
        this.legacyListObjects = this.isLegacyListProvider();
        this.initSignedParams();
        this.useHttps = true;
        // Also rebuilds endpointPath.
        this.setRegion(this.defaultRegion());
    }

    /**
     * Region used when none is set. Several providers have an empty default, which leaves the
     * region out of the host built by updateEndpoint; detectRegion throws if it then cannot parse
     * one from the host.
     */
    private String defaultRegion() {
        switch (this.provider) {
            case 1: {
                return "";
            }
            case 2:
            case 7: {
                return "";
            }
            case 4: {
                return "us-west-000";
            }
            case 5: {
                return "cn-north-1";
            }
            case 6: {
                return "";
            }
            case 8: {
                return "us-ashburn-1";
            }
            case 10: {
                return "auto";
            }
            case 13: {
                return "ap-beijing";
            }
            case 255: {
                return "";
            }
            default: {
                return "us-east-1";
            }
        }
    }

    /**
     * Display name used in checkSupported messages; numbers without a case, including 0 and 3,
     * report AmazonS3.
     */
    public static String providerName(final int service) {
        switch (service) {
            case 1: {
                return "DigitalOcean";
            }
            case 2: {
                return "GoogleStorage";
            }
            case 4: {
                return "BackblazeB2";
            }
            case 5: {
                return "";
            }
            case 6: {
                return "Alibaba";
            }
            case 7: {
                return "";
            }
            case 8: {
                return "Oracle";
            }
            case 9: {
                return "Linode";
            }
            case 10: {
                return "CloudflareR2";
            }
            case 11: {
                return "SeagateLyveCloud";
            }
            case 12: {
                return "";
            }
            case 13: {
                return "Tencent";
            }
            case 255: {
                return "Custom";
            }
            default: {
                return "AmazonS3";
            }
        }
    }

    /**
     * Host suffix per provider. Entries starting with a dot follow a region-bearing prefix built
     * by updateEndpoint, while those for 2 and 12 are complete hosts, for which updateEndpoint
     * drops the region. detectRegion also searches for this suffix to find the region.
     */
    private String defaultDomain(final int service) {
        switch (service) {
            case 1: {
                return ".digitaloceanspaces.com";
            }
            case 2: {
                return "storage.googleapis.com";
            }
            case 3: {
                return ".wasabisys.com";
            }
            case 4: {
                return ".backblazeb2.com";
            }
            case 5: {
                return ".myhuaweicloud.com";
            }
            case 6: {
                return ".aliyuncs.com";
            }
            case 7: {
                return ".cloud-object-storage.appdomain.cloud";
            }
            case 8: {
                return ".oraclecloud.com";
            }
            case 9: {
                return ".linodeobjects.com";
            }
            case 10: {
                return ".cloudflarestorage.com";
            }
            case 11: {
                return ".lyvecloud.seagate.com";
            }
            case 12: {
                return "s3-standard.oortech.com";
            }
            case 13: {
                return ".myqcloud.com";
            }
            case 255: {
                return "";
            }
            default: {
                return ".amazonaws.com";
            }
        }
    }

    /**
     * Text that updateEndpoint inserts between any namespace or account id and the region;
     * providers 8 and 13 have the values shown. detectRegion strips the host through it when it is
     * non-empty.
     */
    private String endpointSubdomain() {
        switch (this.provider) {
            case 0:
            case 3:
            case 4:
            case 7:
            case 11: {
                return "";
            }
            case 5: {
                return "";
            }
            case 8: {
                return ".compat.objectstorage.";
            }
            case 10: {
                return "";
            }
            case 13: {
                return "cos.";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Providers whose endpoint always uses HTTPS; setUseHttps ignores changes for them.
     */
    private boolean isHttpsFixed() {
        return this.provider == 1 || this.provider == 4 || this.provider == 10 || this.provider == 8 || this.provider == 11 || this.provider == 12;
    }

    /**
     * Providers that default to marker-based object listing.
     */
    private boolean isLegacyListProvider() {
        return this.provider == 6 || this.provider == 1 || this.provider == 2 || this.provider == 5 || this.provider == 13;
    }

    /**
     * Throws 601 when the current provider equals value, so the argument names the provider the
     * caller does not support; for example checkSupported(12) fails only under provider 12.
     */
    private void checkSupported(final int value) {
        if (this.provider == value) {
            this.scratch.setFormat("This method is not supported by the %s provider.", new Object[] { providerName(value) });
            throw new DriverException2(601, this.scratch.getText());
        }
    }

    /**
     * Virtual-host addressing follows virtualHosting, except that provider 6 always uses it and
     * providers 8 and 12 never do.
     */
    private boolean useVirtualHost() {
        return (this.virtualHosting || this.provider == 6) && this.provider != 8 && this.provider != 12;
    }

    /**
     * Adds the canned ACL for aclMode: 1 to 5 map to the values below, 0 maps to 'private', and
     * values outside 0 to 5 add nothing.
     */
    private void addAclHeader() {
        if (this.aclMode < 0 || this.aclMode >= 6) {
            return;
        }
        switch (this.aclMode) {
            case 1: {
                this.addHeader("", "public-read");
                break;
            }
            case 2: {
                this.addHeader("", "public-read-write");
                break;
            }
            case 3: {
                this.addHeader("", "authenticated-read");
                break;
            }
            case 4: {
                this.addHeader("", "bucket-owner-read");
                break;
            }
            case 5: {
                this.addHeader("", "bucket-owner-full-control");
                break;
            }
            default: {
                this.addHeader("", "private");
                break;
            }
        }
    }

    /**
     * Headers shared by every object-creating request: Content-Disposition when set, the metadata
     * headers, and AES256 server-side encryption for provider 0 when enabled.
     */
    private void addObjectHeaders() {
        if (this.contentDisposition.length() > 0) {
            this.addHeader("Content-Disposition", this.contentDisposition.getText());
        }
        this.addMetaRequestHeaders();
        if (this.useServerSideEncryption && this.provider == 0) {
            this.addHeader("x-amz-server-side-encryption", "AES256");
        }
    }

    /**
     * Sends each metadata entry as a header, building its name in a buffer that is reset for each
     * entry.
     */
    private void addMetaRequestHeaders() {
        final TextBuffer hdr = new TextBuffer();
        for (int i = 0; i < this.metaHeaders.size(); ++i) {
            final HeaderEntry entry = (HeaderEntry)this.metaHeaders.get(i);
            hdr.setText("");
            hdr.append(entry.getName());
            this.addHeader(hdr.getText(), entry.getValue());
        }
    }

    /**
     * Object and bucket URLs use the accelerated host whenever transferAcceleration is on.
     */
    protected void buildPath(final String bucketName, final String objectName, final TextBuffer path) {
        this.buildUrl(bucketName, objectName, this.transferAcceleration, path);
    }

    private void buildUrl(final String bucketName, final String objectName, final boolean accelerate, final TextBuffer full) {
        if (this.provider == 255 && this.urlOverride.length() == 0) {
            throw new DriverException2(202, "The URL configuration setting must be set when the custom service provider is selected.");
        }
        if (this.provider == 8 && this.oracleNamespace.length() == 0) {
            throw new DriverException2(202, "The OracleNamespace configuration setting must be set before any requests can be made.");
        }
        if (this.provider == 10 && this.cloudflareAccountId.length() == 0) {
            throw new DriverException2(202, "The CloudflareAccountID configuration setting must be set before any requests can be made.");
        }
        // An empty bucket name is rejected in either addressing mode.
        if (textLength(bucketName) == 0) {
            throw new DriverException2(508, "Virtual hosting is enabled, but no bucket name provided!");
        }
        final TextBuffer str = new TextBuffer();
        str.setText(this.getEndpointPath());
        if (this.useVirtualHost()) {
            final TextBuffer start = new TextBuffer();
            final int hostOffset = str.indexOf("://") + 3;
            start.append(bucketName);
            start.appendChar('.');
            // The accelerated host replaces the endpoint host only for provider 0 and only for the
            // current bucket, whose name is lower-cased.
            if (this.provider == 0 && accelerate && this.bucket.length() > 0 && this.bucket.isText(bucketName)) {
                start.toLowerCase();
                start.append("s3-accelerate.amazonaws.com");
            }
            else {
                start.append(str.substringFrom(hostOffset));
            }
            str.keepRange(0, hostOffset);
            str.append(start.getText());
        }
        else {
            if (!str.endsWith("/")) {
                str.appendChar('/');
            }
            str.appendEncoded(bucketName);
        }
        if (!str.endsWith("/")) {
            str.appendChar('/');
        }
        full.setText(str.getText());
        if (textLength(objectName) > 0) {
            // Providers 5, 13 and 1, or encodeSlashInName turned off, encode the name and then
            // post-process it with a replace; all others append the encoded name directly.
            if (this.provider == 5 || this.provider == 13 || this.provider == 1 || !this.encodeSlashInName) {
                final TextBuffer obj = new TextBuffer();
                obj.appendEncoded(objectName);
                obj.replace("", "/");
                full.append(obj.contents());
            }
            else {
                full.appendEncoded(objectName);
            }
        }
    }

    /**
     * Recomputes endpointPath. With an override, its host part is used with %region% replaced by
     * the current region, and when serviceProviderFixed is set its scheme is replaced by the one
     * useHttps picks. Otherwise the host is assembled from the namespace (provider 8), account id
     * (provider 10), subdomain, region and domain suffix.
     */
    private void updateEndpoint() {
        final TextBuffer url = new TextBuffer();
        if (this.urlOverride.length() > 0) {
            int hostOffset = 0;
            if (this.serviceProviderFixed) {
                hostOffset = this.urlOverride.indexOf("://");
                if (hostOffset >= 0) {
                    hostOffset += 3;
                }
                url.setText(this.useHttps ? "https://" : "http://");
            }
            url.append(this.urlOverride.substringFrom(hostOffset));
            url.replace("%region%", this.region.getText());
            this.setEndpointPath(url.getText());
            return;
        }
        String regionName = this.region.length() > 0 ? this.region.getText() : this.defaultRegion();
        // These providers use a fixed host without a region.
        if (this.provider == 2 || this.provider == 10 || this.provider == 12) {
            regionName = "";
        }
        url.setFormat("http%s://%s%s%s%s%s", this.useHttps ? "" : "", (this.provider == 8) ? this.oracleNamespace.getText() : "", (this.provider == 10) ? this.cloudflareAccountId.getText() : "", this.endpointSubdomain(), regionName, this.defaultDomain(this.provider));
        if (this.provider == 0 && this.region.startsWith("")) {
            url.append("");
        }
        this.setEndpointPath(url.getText());
    }

    /**
     * Sends a bodiless request for the object, or for the given version, and fills obj from the
     * response headers.
     */
    private void fillObjectInfo(final String objectName, final String versionId, final ObjectType obj) {
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParamIfSet(this.getVersionParamName(), versionId);
        this.sendHttp(uri.getText(), 3, "");
        this.fillObjectFromHeaders(objectName, versionId, obj);
    }

    /**
     * Computes a digest through computeDigest over the named file, the given data or payload;
     * callers ask for hex SHA-256 for payloadHash and base64 for Content-MD5.
     */
    private void buildObjectUrl(final String algorithm, final String fileName, final TextBuffer data, final boolean base64, final TextBuffer out) {
        this.computeDigest(algorithm, fileName, data, this.payload, false, base64, out);
    }

    /**
     * Resets the signer for one signature: the current keys, double encoding for providers 1 and
     * 2, no content-hash signing for provider 2, and the configured signing time.
     */
    private void configureSigner() {
        this.signer.clearState();
        this.signer.setCredentials(this.getAccessKey(), this.getSecretKey(), "");
        this.signer.setDoubleEncode(this.provider == 1 || this.provider == 2);
        this.signer.setSignContentHash(this.provider != 2);
        this.signer.setSigningTime(this.signingTime);
    }

    /**
     * Rebuilds the valueless query names: a base of three, plus extras for providers 3, 5, 6, 7, 8
     * and 13.
     */
    private void initSignedParams() {
        this.signedParams.clear();
        this.signedParams.add("");
        this.signedParams.add("versions");
        this.signedParams.add("versioning");
        switch (this.provider) {
            case 3: {
                this.signedParams.add("append");
                this.signedParams.add("compliance");
                this.signedParams.add("compose");
                break;
            }
            case 5:
            case 6:
            case 13: {
                this.signedParams.add("location");
                break;
            }
            case 7: {
                this.signedParams.add("extended");
                break;
            }
            case 8: {
                this.signedParams.add("delete");
                this.signedParams.add("location");
                this.signedParams.add("restore");
                this.signedParams.add("tagging");
                this.signedParams.add("uploads");
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean isIpAddress(final String str) {
        final Tokenizer tokens = new Tokenizer();
        tokens.setSkipDelimiters(true);
        tokens.setInput(str, ".");
        if (!tokens.hasMoreTokens()) {
            return false;
        }
        final String item1 = tokens.nextToken();
        if (this.isDigits(item1) && textLength(item1) <= 3) {
            if (!tokens.hasMoreTokens()) {
                return false;
            }
            final String item2 = tokens.nextToken();
            if (this.isDigits(item2) && textLength(item2) <= 3) {
                if (!tokens.hasMoreTokens()) {
                    return false;
                }
                final String item3 = tokens.nextToken();
                if (this.isDigits(item3) && textLength(item3) <= 3) {
                    if (!tokens.hasMoreTokens()) {
                        return false;
                    }
                    final String item4 = tokens.nextToken();
                    if (this.isDigits(item4) && textLength(item4) <= 3) {
                        return !tokens.hasMoreTokens();
                    }
                    return false;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * True only for a non-empty string of ASCII digits.
     */
    private boolean isDigits(final String value) {
        if (textLength(value) == 0) {
            return false;
        }
        for (int i = 0; i < textLength(value); ++i) {
            final char ch = value.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches one listing page of type 0 (objects), 1 (multipart uploads) or 2 (versions) into
     * objectList and stores the cursor for the next page. Cursors are sent only when this call
     * repeats the previous list type, so switching types restarts from the first page.
     */
    private void listPage(final int listType) {
        final TextBuffer uri = new TextBuffer();
        // For type 2 either cursor enables paging; for the other types only continuationToken
        // does.
        final boolean usePaging = this.lastListType == listType && ((listType == 2 && this.versionIdMarker.length() > 0) || this.continuationToken.length() > 0);
        this.buildPath(this.bucket.getText(), "", uri);
        this.addQueryParamIfSet("delimiter", this.delimiter.getText());
        this.addQueryParamIfSet("prefix", this.prefix.getText());
        switch (listType) {
            case 0: {
                if (usePaging) {
                    // Legacy listing sends the cursor as marker; list-type 2 sends it as
                    // continuation-token and asks for owner details.
                    this.addQueryParam(this.legacyListObjects ? "marker" : "continuation-token", this.continuationToken.getText());
                }
                if (!this.legacyListObjects) {
                    this.addQueryParam("fetch-owner", "true");
                    this.addQueryParamInt("list-type", 2);
                }
                this.addQueryParamIntIf(this.maxObjects > 0, "max-keys", this.maxObjects);
                break;
            }
            case 1: {
                if (usePaging) {
                    final StringList markers = new StringList();
                    // The cursor holds a key marker and an upload-id marker; a single field is
                    // sent as the key marker alone.
                    splitInto(this.continuationToken.getText(), "", markers);
                    if (markers.size() > 1) {
                        this.addQueryParam("key-marker", markers.get(0));
                        this.addQueryParam("upload-id-marker", markers.get(1));
                    }
                    else {
                        this.addQueryParam("key-marker", this.continuationToken.getText());
                    }
                }
                this.addQueryParamIntIf(this.maxObjects > 0, "max-uploads", this.maxObjects);
                this.addQueryParam("uploads", "");
                break;
            }
            case 2: {
                if (usePaging) {
                    final StringList markers = new StringList();
                    splitInto(this.versionIdMarker.getText(), "", markers);
                    if (markers.size() > 1) {
                        // Provider 2 names its version cursors marker and generation-marker.
                        this.addQueryParam((this.provider != 2) ? "key-marker" : "marker", markers.get(0));
                        this.addQueryParam((this.provider != 2) ? "version-id-marker" : "generation-marker", markers.get(1));
                    }
                    else {
                        this.addQueryParam((this.provider != 2) ? "key-marker" : "marker", this.versionIdMarker.getText());
                    }
                }
                this.addQueryParamIntIf(this.maxObjects > 0, "max-keys", this.maxObjects);
                this.addQueryParam("versions", "");
                break;
            }
            default: {
                break;
            }
        }
        this.sendHttp(uri.getText(), 1, "");
        // objectList keeps earlier pages only when appendResults is on and this call continued the
        // previous listing of the same type.
        if (!this.appendResults || this.lastListType != listType || !usePaging) {
            this.objectList().clear();
        }
        switch (listType) {
            case 0: {
                if (this.storePrefixList) {
                    this.prefixes.clear();
                }
                this.parseObjectList("/ListBucketResult", true);
                if (this.selectIfExists("/ListBucketResult/IsTruncated") && this.elementBool()) {
                    // Legacy paging uses NextMarker when given, otherwise the name of the last
                    // listed object, otherwise no further page.
                    if (this.legacyListObjects) {
                        if (this.selectIfExists("/ListBucketResult/NextMarker")) {
                            this.continuationToken.setText(this.elementText());
                        }
                        else if (this.objectList().size() > 0) {
                            final ObjectInfo last = (ObjectInfo)this.objectList().get(this.objectList().size() - 1);
                            this.continuationToken.setText(last.getName());
                        }
                        else {
                            this.continuationToken.clear();
                        }
                    }
                    else {
                        // The custom provider falls back to NextMarker when the response has no
                        // NextContinuationToken.
                        if (this.provider == 255 && !this.hasPath("/ListBucketResult/NextContinuationToken") && this.hasPath("/ListBucketResult/NextMarker")) {
                            this.selectPath("/ListBucketResult/NextMarker");
                        }
                        else {
                            this.selectPath("/ListBucketResult/NextContinuationToken");
                        }
                        this.continuationToken.setText(this.elementText());
                    }
                    break;
                }
                // Not truncated: the cursor is cleared, meaning the listing is complete.
                this.continuationToken.clear();
                break;
            }
            case 1: {
                this.parseObjectList("/ListMultipartUploadsResult", false);
                if (this.selectIfExists("/ListMultipartUploadsResult/IsTruncated") && this.elementBool()) {
                    this.selectPath("/ListMultipartUploadsResult/NextKeyMarker");
                    this.continuationToken.setText(this.elementText());
                    this.continuationToken.append("");
                    this.selectPath("/ListMultipartUploadsResult/NextUploadIdMarker");
                    this.continuationToken.append(this.elementText());
                    break;
                }
                this.continuationToken.clear();
                break;
            }
            case 2: {
                this.parseObjectList((this.provider != 2) ? "/ListVersionsResult" : "/ListBucketResult", true);
                if (this.selectIfExists((this.provider != 2) ? "/ListVersionsResult/IsTruncated" : "/ListBucketResult/IsTruncated") && this.elementBool()) {
                    this.selectPath((this.provider != 2) ? "/ListVersionsResult/NextKeyMarker" : "/ListBucketResult/NextMarker");
                    this.versionIdMarker.setText(this.elementText());
                    this.versionIdMarker.append("");
                    this.selectPath((this.provider != 2) ? "/ListVersionsResult/NextVersionIdMarker" : "/ListBucketResult/NextGenerationMarker");
                    this.versionIdMarker.append(this.elementText());
                    break;
                }
                this.versionIdMarker.clear();
                break;
            }
            default: {
                break;
            }
        }
        // Recorded only after a successful page; an exception leaves the previous type in place.
        this.lastListType = listType;
    }

    /**
     * Fetches one page of parts for an upload into list. An empty marker means the first page and
     * clears the list. Afterwards marker holds NextPartNumberMarker when the response is truncated
     * and is empty otherwise, which tells callers when to stop.
     */
    private void listPartsPage(final String objectName, final String uploadId, final int maxParts, final boolean fillInfos, final Vector list, final TextBuffer marker) {
        final TextBuffer uri = new TextBuffer();
        this.buildPath(this.bucket.getText(), objectName, uri);
        this.addQueryParam("uploadId", uploadId);
        this.addQueryParamIntIf(maxParts > 0, "max-parts", maxParts);
        this.addQueryParamIfSet("part-number-marker", marker.getText());
        this.sendHttp(uri.getText(), 1, "");
        if (marker.length() == 0) {
            list.clear();
        }
        this.parseParts(list, fillInfos);
        // A missing IsTruncated, a false value, or a missing next marker ends paging.
        if (!this.selectIfExists("/ListPartsResult/IsTruncated") || !this.elementBool() || !this.readPathInto("/ListPartsResult/NextPartNumberMarker", marker)) {
            marker.clear();
        }
    }

    /**
     * Loads credentials and region from a named profile through the signer. It is skipped when the
     * signer already has a role ARN and a session token is set. Keys go through the setters so the
     * credential copies follow. A role ARN from the profile is copied, with a session name taken
     * from the current time when none is set.
     */
    private void applyProfile(final String profile) {
        if (this.signer.getRoleArn().length() > 0 && this.sessionToken.length() > 0) {
            return;
        }
        this.signer.loadProfile(profile, this.profileDir.getText());
        this.signerHasCreds = (textLength(this.signer.getAccessKey()) > 0);
        if (this.signerHasCreds) {
            this.setAccessKey(this.signer.getAccessKey());
            this.setSecretKey(this.signer.getSecretKey());
            if (textLength(this.signer.getSessionToken()) > 0) {
                this.sessionToken.setText(this.signer.getSessionToken());
                this.sessionTokenCopy.copyFrom(this.sessionToken);
            }
            if (this.signer.getRoleArn().length() > 0) {
                this.assumeRoleArn.setText(this.signer.getRoleArn());
                if (this.assumeRoleSessionName.length() == 0) {
                    this.assumeRoleSessionName.setNumber(MapUtil.now());
                }
            }
        }
        if (textLength(this.signer.getRegion()) > 0) {
            this.setRegion(this.signer.getRegion());
        }
    }

    /**
     * Forgets the profile-derived session token and signer state.
     */
    private void resetProfile() {
        this.sessionToken.clear();
        this.signer.reset();
    }

    /**
     * Fetches EC2 instance credentials straight into accessKey, secretKey and sessionToken. A
     * token expiry of 0 forces a fresh metadata token every time, and the throwaway arrays discard
     * the expiry outputs, so nothing is cached between requests.
     */
    private void loadEc2Credentials() {
        this.fetchInstanceCredentials(this.imdsVersion, 0L, this.imdsSessionDuration, this.useFirewallForEc2 ? this.getFirewall() : null, this.useFirewallForEc2 ? this.getProxy() : null, new TextBuffer(), new long[] { 0L }, this.accessKey, this.secretKey, this.sessionToken, new long[] { 0L });
    }

    /**
     * Reads temporary credentials from the instance metadata service. With version 2 and an
     * expired token, it first requests a session token for imdsSessionDuration seconds and records
     * an expiry 60 seconds early. It then fetches the role name, fetches that role's JSON
     * credentials, and parses the keys, token and expiration, storing the expiration minus 60
     * seconds. Any failure becomes code 202 with the cause described.
     */
    public void fetchInstanceCredentials(final int imdsVersion, final long imdsTokenExpiry, final long imdsSessionDuration, final FirewallSettings fw, final ProxySettings proxy, final TextBuffer imdsToken, final long[] imdsExpiry, final TextBuffer accessKeyId, final TextBuffer secretKeyId, final TextBuffer sessionToken, final long[] expiry) {
        final TextBuffer temp = new TextBuffer();
        final RestClient http = new RestClient(null, new Object());
        final JsonWriter json = new JsonWriter(null, new Object());
        if (fw != null) {
            http.setFirewall(fw);
        }
        if (proxy != null) {
            http.setProxy(proxy);
        }
        if (imdsVersion == 2) {
            final long now = MapUtil.now();
            if (now > imdsTokenExpiry) {
                imdsExpiry[0] = 0L;
                imdsToken.clear();
                try {
                    temp.setText("X-aws-ec2-metadata-token-ttl-seconds: ");
                    temp.appendLong(imdsSessionDuration);
                    http.setOtherHeaders(temp.getText());
                    http.put("http://169.254.169.254/latest/api/token");
                    imdsToken.setBytes(http.getResponseBytes());
                    // Worked example: 21600 seconds gives now + (21600 − 60) × 1000, which is now
                    // + 21,540,000.
                    imdsExpiry[0] = now + (imdsSessionDuration - 60L) * 1000L;
                }
                catch (Exception ex) {
                    temp.setText("Failed to retrieve session token from EC2 instance: ");
                    temp.append(DriverException2.describe(ex));
                    throw new DriverException2(202, temp.getText());
                }
            }
        }
        try {
            http.reset();
            if (imdsVersion == 2) {
                temp.setText("X-aws-ec2-metadata-token:");
                temp.append(imdsToken.getText());
                http.setOtherHeaders(temp.getText());
            }
            json.setBuildDom(true);
            json.setInputFormat(3);
            temp.setText("http://169.254.169.254/latest/meta-data/iam/security-credentials/");
            http.get(temp.getText());
            // The first response body is appended to the listing URL to form the credentials URL.
            temp.appendBytes(http.getResponseBytes());
            http.get(temp.getText());
            temp.setBytes(http.getResponseBytes());
            json.setSourceText(temp.getText());
            json.process();
            json.setPath("/json/AccessKeyId");
            accessKeyId.setText(json.getErrorMessage());
            json.setPath("/json/SecretAccessKey");
            secretKeyId.setText(json.getErrorMessage());
            json.setPath("/json/Token");
            sessionToken.setText(json.getErrorMessage());
            json.setPath("/json/Expiration");
            final Date date = DateFormatter.parse(json.getErrorMessage(), new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'", "" }, false);
            expiry[0] = new DateFormatter(date).getUtcMillis() - 60000L;
        }
        catch (Exception ex) {
            temp.setText("Failed to retrieve temporary security credentials from EC2 instance: ");
            temp.append(DriverException2.describe(ex));
            throw new DriverException2(202, temp.getText());
        }
    }

    /**
     * Reads temporary credentials from the container credentials endpoint named by the
     * AWS_CONTAINER_CREDENTIALS_RELATIVE_URI variable, using the client's firewall and proxy, and
     * stores the keys and token directly in the fields. A missing variable or any other failure
     * becomes code 202.
     */
    public void loadEcsCredentials() {
        final TextBuffer requestUrl = new TextBuffer();
        final TextBuffer message = new TextBuffer();
        this.logInfo("Try to retrieve temporary security credentials from ECS container");
        try {
            final String relativeUri = System.getenv("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI");
            if (StringUtils3.isEmpty(relativeUri)) {
                throw new DriverException2("Environment variable \"AWS_CONTAINER_CREDENTIALS_RELATIVE_URI\" is not available");
            }
            final RestClient http = new RestClient(null, new Object());
            final JsonWriter json = new JsonWriter(null, new Object());
            if (this.firewallSettings != null) {
                http.setFirewall(this.firewallSettings);
            }
            if (this.proxySettings != null) {
                http.setProxy(this.proxySettings);
            }
            json.setBuildDom(true);
            json.setInputFormat(3);
            requestUrl.setText("http://169.254.170.2");
            requestUrl.append(relativeUri);
            message.setFormat("Get url: %s\r\n", new Object[] { requestUrl.getText() });
            http.get(requestUrl.getText());
            // The response headers are logged together with the URL before the body is parsed.
            message.append(http.getResponseHeaderText());
            message.append("\r\n");
            requestUrl.setBytes(http.getResponseBytes());
            this.logDetail(message.getText(), "Info");
            json.setSourceText(requestUrl.getText());
            json.process();
            json.setPath("/json/AccessKeyId");
            this.accessKey.setText(json.getErrorMessage());
            json.setPath("/json/SecretAccessKey");
            this.secretKey.setText(json.getErrorMessage());
            json.setPath("/json/Token");
            this.sessionToken.setText(json.getErrorMessage());
        }
        catch (Exception ex) {
            requestUrl.setText("Failed to retrieve temporary security credentials from ECS container: ");
            requestUrl.append(DriverException2.describe(ex));
            throw new DriverException2(202, requestUrl.getText());
        }
        this.logInfo("Retrieve temporary security credentials successfully");
    }

    /**
     * Exchanges the caller's keys for temporary role credentials through the STS AssumeRole
     * action, reusing unexpired credentials. The query is built from the role, the session name
     * and an optional duration. It is signed with V4 for us-east-1 using credentialAccessKey and
     * credentialSecretKey. The returned keys, token and expiration (less 60 seconds) replace the
     * current credentials.
     */
    public void assumeRole() {
        final TextBuffer logText = new TextBuffer();
        logText.setFormat("AssumeRole: AssumeRoleARN=%s,AssumeRoleSessionName=%s,AssumeRoleDuration=%d", this.assumeRoleArn.getText(), this.assumeRoleSessionName.getText(), Integer.valueOf(this.assumeRoleDuration));
        this.logMessage(logText.getText(), "Info");
        if (this.credentialsExpiry > 0L) {
            if (this.credentialsExpiry > System.currentTimeMillis()) {
                this.logMessage("AssumeRole: The current access key and secret key is not expired, reuse it", "Info");
                return;
            }
            this.logMessage("AssumeRole: The current access key and secret key is expired, get a new one", "Info");
        }
        // Zero while the fetch runs, so a failure here forces a retry next time.
        this.credentialsExpiry = 0L;
        final RestClient http = new RestClient(null, new Object());
        final XmlResponseParser xml = new XmlResponseParser(null, new Object());
        final TextBuffer requestUri = new TextBuffer();
        final TextBuffer contentHash = new TextBuffer();
        final TextBuffer authHeader = new TextBuffer();
        final TextBuffer headerLines = new TextBuffer();
        final TextBuffer rawResponse = new TextBuffer();
        final Vector requestHeaders = new Vector();
        final Vector query = new Vector();
        http.clearRequest();
        xml.setBuildDom(true);
        contentHash.append("");
        requestUri.append("https://sts.amazonaws.com/");
        this.addPair(query, "Version", "", false);
        this.addPair(query, "Action", "AssumeRole", false);
        this.addPair(query, "RoleSessionName", this.assumeRoleSessionName.getText(), false);
        this.addPair(query, "", this.assumeRoleArn.getText(), false);
        this.addQueryParamIntIf(this.assumeRoleDuration > 0, "DurationSeconds", this.assumeRoleDuration);
        if (this.assumeRoleDuration > 0) {
            final TextBuffer temp = new TextBuffer();
            temp.appendInt(this.assumeRoleDuration);
            this.addPair(query, "DurationSeconds", temp.getText(), false);
        }
        // Parameters appear in insertion order with both name and value encoded, the first after
        // '?' and the rest after '&'.
        for (int i = 0; i < query.size(); ++i) {
            final HeaderEntry param = (HeaderEntry)query.get(i);
            requestUri.appendChar((i > 0) ? '&' : '?');
            requestUri.appendEncoded(param.getName());
            requestUri.appendChar('=');
            requestUri.appendEncoded(param.getValue());
        }
        // Only a profile-supplied session token is sent here; sessionToken may already hold a
        // token fetched earlier.
        if (this.sessionTokenCopy.length() > 0 && this.provider != 2) {
            this.addPair(requestHeaders, "x-amz-security-token", this.sessionTokenCopy.getText(), false);
        }
        this.addPair(requestHeaders, "x-amz-content-sha256", contentHash.getText(), false);
        this.configureSigner();
        // The caller's own keys sign the request, because accessKey and secretKey may hold
        // previous temporary credentials.
        this.signer.setCredentials(this.credentialAccessKey.getText(), this.credentialSecretKey.getText(), "");
        this.signer.signV4(false, "GET", "us-east-1", requestUri.getText(), query, requestHeaders, contentHash.getText(), authHeader);
        http.setAuthorization(authHeader.getText());
        // Only the named signing-related headers from the list are forwarded to the HTTP client.
        for (int i = 0; i < requestHeaders.size(); ++i) {
            final HeaderEntry header = (HeaderEntry)requestHeaders.get(i);
            if (compareIgnoreCase(header.getName(), "date") == 0 || compareIgnoreCase(header.getName(), "") == 0 || compareIgnoreCase(header.getName(), "x-amz-content-sha256") == 0 || compareIgnoreCase(header.getName(), "x-amz-security-token") == 0) {
                headerLines.append(header.getName());
                headerLines.append(": ");
                headerLines.append(header.getValue());
                headerLines.append("\r\n");
            }
        }
        http.setOtherHeaders(headerLines.getText());
        http.setUrl(requestUri.getText());
        http.setRequestBody(SettingsBase.EMPTY_BYTES);
        http.send(1);
        final byte[] rawData = http.getResponseBytes();
        // A leading responsePrefix byte sequence is skipped before decoding.
        if (ByteArrayBuffer.startsWith(rawData, this.responsePrefix)) {
            rawResponse.setText(ByteCodec.toText(rawData, this.responsePrefix.length, rawData.length - this.responsePrefix.length));
        }
        else {
            rawResponse.setText(ByteCodec.toText(rawData));
        }
        logText.setText("AssumeRole: receive response \n");
        this.logDetail(logText.getText(), "Info");
        xml.loadString(rawResponse.getText());
        xml.setXPath("/AssumeRoleResponse/AssumeRoleResult/Credentials/AccessKeyId");
        this.accessKey.setText(xml.getXText());
        xml.setXPath("/AssumeRoleResponse/AssumeRoleResult/Credentials/SecretAccessKey");
        this.secretKey.setText(xml.getXText());
        xml.setXPath("/AssumeRoleResponse/AssumeRoleResult/Credentials/SessionToken");
        this.sessionToken.setText(xml.getXText());
        xml.setXPath("/AssumeRoleResponse/AssumeRoleResult/Credentials/Expiration");
        final Date date = DateFormatter.parse(xml.getXText(), new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'", "" }, false);
        this.credentialsExpiry = new DateFormatter(date).getUtcMillis() - 60000L;
    }

    /**
     * Obtains temporary role credentials through AssumeRoleWithSAML, reusing unexpired
     * credentials. The assertion is assumeRoleSamlAssertion when that is set. Otherwise it is
     * scraped from the HTML an ADFS endpoint returns for the relying party, using the configured
     * auth scheme and user. No Authorization is set on the STS request. The returned keys, token
     * and expiration (less 60 seconds) replace the current ones.
     */
    public void assumeRoleWithSaml() {
        if (this.credentialsExpiry > 0L) {
            if (this.credentialsExpiry > System.currentTimeMillis()) {
                this.logMessage("AssumeRoleWithSAML: The current access key and secret key is not expired, reuse it", "Info");
                return;
            }
            this.logMessage("AssumeRoleWithSAML: The current access key and secret key is expired, get a new one", "Info");
        }
        this.credentialsExpiry = 0L;
        final TextBuffer logText = new TextBuffer();
        final RestClient http = new RestClient(null, new Object());
        final TextBuffer endpoint = new TextBuffer();
        final XmlResponseParser xml = new XmlResponseParser(null, new Object());
        String samlResponse;
        if (StringUtils3.isEmpty(this.assumeRoleSamlAssertion)) {
            logText.setFormat("AssumeRoleWithSAML: AssumeRoleARN=%s, AssumeRolePrincipalARN=%s, AssumeRoleDuration=%d, ADFSSTSEndpoint=%s, ADFSRelyingParty=%s, ADFSAuthScheme=%d, ADFSUser=%s, ADFSPasswordLength=%d", this.assumeRoleArn.getText(), this.assumeRolePrincipalArn, Integer.valueOf(this.assumeRoleDuration), this.adfsEndpoint, this.adfsRelyingParty, Integer.valueOf(this.adfsAuthScheme), this.adfsUser, Integer.valueOf(this.adfsPassword.length()));
            this.logMessage(logText.getText(), "Info");
            http.clearRequest();
            http.setUserAgent("Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; WOW64; Trident/6.0)");
            http.setFollowRedirects(1);
            http.setAuthScheme(this.adfsAuthScheme);
            if (!StringUtils3.isEmpty(this.adfsUser)) {
                http.setUser(this.adfsUser);
            }
            if (!StringUtils3.isEmpty(this.adfsPassword)) {
                http.setPassword(this.adfsPassword);
            }
            endpoint.setText(this.adfsEndpoint);
            endpoint.append("" + this.adfsRelyingParty);
            this.logDetail("Get SAMLResponse from the ADFS server endpoint: " + endpoint.getText(), "Info");
            http.get(endpoint.getText());
            final String response = ByteCodec.toText(http.getResponseBytes());
            this.logDetail("Response from the ADFS server: " + endpoint.getText(), "Info");
            // The assertion is the value attribute after name="SAMLResponse"; for example <input
            // name="SAMLResponse" value="XYZ"/> yields XYZ. Without that marker, code 163 is
            // thrown.
            final int pos = response.indexOf("name=\"SAMLResponse\"");
            if (pos < 0) {
                throw new DriverException2(163, "SAMLResponse is not founded in the response");
            }
            final int start = response.indexOf("value=\"", pos + 1) + "value=\"".length();
            samlResponse = StringUtils3.substring(response, start, response.indexOf("\"", start + 1));
        }
        else {
            logText.setFormat("AssumeRoleWithSAML: AssumeRoleARN=%s, AssumeRolePrincipalARN=%s, AssumeRoleDuration=%d, AssumeRoleSAMLAssertion=%s", this.assumeRoleArn.getText(), this.assumeRolePrincipalArn, Integer.valueOf(this.assumeRoleDuration), this.assumeRoleSamlAssertion);
            this.logMessage(logText.getText(), "Info");
            samlResponse = this.assumeRoleSamlAssertion;
        }
        this.logDetail("SAMLResponse length: " + samlResponse.length(), "Info");
        endpoint.setText("https://sts.amazonaws.com/");
        final Vector query = new Vector();
        this.addPair(query, "Action", "AssumeRoleWithSAML", false);
        this.addPair(query, "Version", "", false);
        this.addPair(query, "PrincipalArn", this.assumeRolePrincipalArn, false);
        this.addPair(query, "", this.assumeRoleArn.getText(), false);
        this.addPair(query, "SAMLAssertion", samlResponse, false);
        if (this.assumeRoleDuration > 0) {
            this.addPair(query, "DurationSeconds", this.assumeRoleDuration + "", false);
        }
        // The query is assembled as in assumeRole, with the assertion encoded into the URL.
        for (int i = 0; i < query.size(); ++i) {
            final HeaderEntry param = (HeaderEntry)query.get(i);
            endpoint.appendChar((i > 0) ? '&' : '?');
            endpoint.appendEncoded(param.getName());
            endpoint.appendChar('=');
            endpoint.appendEncoded(param.getValue());
        }
        http.clearRequest();
        xml.setBuildDom(true);
        http.setUrl(endpoint.getText());
        http.setRequestBody(SettingsBase.EMPTY_BYTES);
        http.send(1);
        final String rawResponse = ByteCodec.toText(http.getResponseBytes());
        logText.setText("AssumeRoleWithSAML: receive response \n");
        this.logDetail(logText.getText(), "Info");
        xml.loadString(rawResponse);
        xml.setXPath("/AssumeRoleWithSAMLResponse/AssumeRoleWithSAMLResult/Credentials/AccessKeyId");
        this.accessKey.setText(xml.getXText());
        xml.setXPath("/AssumeRoleWithSAMLResponse/AssumeRoleWithSAMLResult/Credentials/SecretAccessKey");
        this.secretKey.setText(xml.getXText());
        xml.setXPath("/AssumeRoleWithSAMLResponse/AssumeRoleWithSAMLResult/Credentials/SessionToken");
        this.sessionToken.setText(xml.getXText());
        xml.setXPath("/AssumeRoleWithSAMLResponse/AssumeRoleWithSAMLResult/Credentials/Expiration");
        final Date date = DateFormatter.parse(xml.getXText(), new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'", "" }, false);
        this.credentialsExpiry = new DateFormatter(date).getUtcMillis() - 60000L;
    }

    /**
     * Adds one record per child of the Buckets element, using 1-based indexes. Each record gets
     * the account owner from the response root and is reported through onNotification.
     */
    private void parseBucketList() {
        final String ownerId = this.selectIfExists("/ListAllMyBucketsResult/Owner/ID") ? this.elementText() : "";
        final String ownerName = this.selectIfExists("/ListAllMyBucketsResult/Owner/DisplayName") ? this.elementText() : "";
        final TextBuffer path = new TextBuffer();
        this.selectPath("/ListAllMyBucketsResult/Buckets");
        final int count = this.childCount();
        for (int i = 1; i <= count; ++i) {
            final BucketType bkt = this.newBucket();
            path.setFormat("/ListAllMyBucketsResult/Buckets/[%d]", new Object[] { Integer.valueOf(i) });
            this.fillBucket(path.getText(), ownerId, ownerName, bkt);
            this.bucketList().add(bkt);
            this.onNotification(bkt.getName(), bkt.getCreationDate(), bkt.getOwnerId(), bkt.getOwnerName());
            this.notifyItem();
        }
    }

    /**
     * Fields absent from the element keep the record's defaults.
     */
    private void fillBucket(final String path, final String ownerId, final String ownerName, final BucketType bkt) {
        if (this.selectSubPath(path, "/CreationDate")) {
            bkt.setCreationDate(this.elementText());
        }
        if (this.selectSubPath(path, "/Name")) {
            bkt.setName(this.elementText());
        }
        if (this.selectSubPath(path, "/BucketRegion")) {
            bkt.setRegion(this.elementText());
        }
        bkt.setOwnerName(ownerName);
        bkt.setOwnerId(ownerId);
    }

    /**
     * Copies response headers matched by name prefix, including x-goog-meta-, into metaHeaders
     * through addMetaHeader; getObjectInfo clears the list before calling this.
     */
    private void loadMetaHeaders() {
        final Vector hdrs = this.getResponseHeaderList();
        for (int i = 0; i < hdrs.size(); ++i) {
            final HeaderField header = (HeaderField)hdrs.get(i);
            final String name = header.getName();
            if (compareStart("", name, 11) == 0 || compareStart("x-goog-meta-", name, 12) == 0) {
                this.addMetaHeader(name, header.getValue());
            }
        }
    }

    /**
     * Walks the children of the result element at path. Children with a Key become object records
     * reported through onRecord. When fillPrefixes is set, each CommonPrefixes child is reported
     * through onStatus and, with storePrefixList on, stored in prefixes.
     */
    private void parseObjectList(final String path, final boolean fillPrefixes) {
        final TextBuffer itemPath = new TextBuffer();
        this.selectPath(path);
        final int count = this.childCount();
        for (int i = 1; i <= count; ++i) {
            itemPath.setFormat("", path, Integer.valueOf(i));
            this.selectPath(itemPath.getText());
            if (this.hasSubPath(itemPath.getText(), "/Key")) {
                final ObjectType obj = this.newObject();
                this.fillObject(itemPath.getText(), obj);
                this.objectList().add(obj);
                this.onRecord(this.bucket.getText(), obj.getName(), obj.getETag(), obj.getSize(), obj.getLastModified(), obj.getOwnerDisplayName(), obj.getOwnerId(), obj.getUploadId(), obj.getVersionId(), obj.isDeleteMarker(), obj.isLatest());
                this.notifyItem();
            }
            else if (fillPrefixes && compareCase("CommonPrefixes", this.elementName()) == 0) {
                final int prefixCount = this.childCount();
                for (int j = 1; j <= prefixCount; ++j) {
                    this.selectChildAt(itemPath.getText(), j);
                    this.onStatus(this.bucket.getText(), this.elementText());
                    if (this.storePrefixList) {
                        this.prefixes.add(this.elementText());
                    }
                }
            }
        }
    }

    /**
     * Fills obj from one listing element. Version details are read only when the element is a
     * Version or the response carries x-amz-version-id. A DeleteMarker element, or a non-empty
     * DeletedTime under a versioned element, marks the record as a delete marker.
     */
    private void fillObject(final String path, final ObjectType obj) {
        this.selectPath(path);
        boolean foundVer = compareCase("Version", this.elementName()) == 0;
        String headerVersionId = "";
        if (!foundVer) {
            headerVersionId = this.responseHeader("x-amz-version-id");
            if (textLength(headerVersionId) != 0) {
                foundVer = true;
            }
        }
        if ((!foundVer && compareCase("DeleteMarker", this.elementName()) == 0) || (foundVer && this.selectSubPath(path, "/DeletedTime") && textLength(this.elementText()) > 0)) {
            foundVer = true;
            obj.setDeleteMarker(true);
        }
        if (this.selectSubPath(path, "/ETag")) {
            obj.setETag(this.elementText());
        }
        if (this.selectSubPath(path, "/LastModified")) {
            obj.setLastModified(this.elementText());
        }
        if (this.selectSubPath(path, "/Key")) {
            obj.setName(this.elementText());
        }
        if (this.selectSubPath(path, "/Owner/DisplayName")) {
            obj.setOwnerDisplayName(this.elementText());
        }
        if (this.selectSubPath(path, "/Owner/ID")) {
            obj.setOwnerId(this.elementText());
        }
        if (this.selectSubPath(path, "/Size")) {
            obj.setSize(this.elementLong());
        }
        if (this.selectSubPath(path, "/StorageClass")) {
            obj.setStorageClass(this.elementText());
        }
        if (this.selectSubPath(path, "/UploadId")) {
            obj.setUploadId(this.elementText());
        }
        if (foundVer) {
            if (this.selectSubPath(path, "/IsLatest")) {
                obj.setLatest(this.elementBool());
            }
            // Provider 2 reports versions as Generation; an element without one falls back to the
            // header value.
            if (this.selectSubPath(path, (this.provider != 2) ? "/VersionId" : "/Generation")) {
                obj.setVersionId(this.elementText());
            }
            if (textLength(obj.getVersionId()) == 0) {
                obj.setVersionId(headerVersionId);
            }
        }
    }

    /**
     * Fills obj from a bodiless response: the name comes from the caller, the size from
     * Content-Length, and the version from the request or else the header. The storage class
     * defaults to STANDARD when absent.
     */
    private void fillObjectFromHeaders(final String objectName, final String versionId, final ObjectType obj) {
        obj.setDeleteMarker(compareIgnoreCase("true", this.responseHeader("x-amz-delete-marker")) == 0);
        obj.setETag(this.responseHeader("ETag"));
        obj.setLastModified(this.responseHeader("Last-Modified"));
        obj.setName(objectName);
        obj.setSize(this.parseLongValue(this.responseHeader("Content-Length")));
        obj.setStorageClass(this.responseHeader((this.provider != 2) ? "x-amz-storage-class" : "x-goog-storage-class"));
        obj.setVersionId((textLength(versionId) == 0) ? this.responseHeader("x-amz-version-id") : versionId);
        if (textLength(obj.getStorageClass()) == 0) {
            obj.setStorageClass("STANDARD");
        }
    }

    /**
     * Adds one record per Part child of ListPartsResult, all sharing the root's object name and
     * owner; non-Part children are skipped. addMeta also reports each record through onLog.
     */
    private void parseParts(final Vector list, final boolean addMeta) {
        final String objectName = this.selectIfExists("/ListPartsResult/Key") ? this.elementText() : "";
        final String ownerId = this.selectIfExists("/ListPartsResult/Owner/ID") ? this.elementText() : "";
        final String ownerName = this.selectIfExists("/ListPartsResult/Owner/DisplayName") ? this.elementText() : "";
        final TextBuffer path = new TextBuffer();
        this.selectPath("/ListPartsResult");
        final int count = this.childCount();
        for (int i = 1; i <= count; ++i) {
            path.setFormat("/ListPartsResult/[%d]", new Object[] { Integer.valueOf(i) });
            this.selectPath(path.getText());
            if (compareCase("Part", this.elementName()) == 0) {
                final PartType prt = this.newPart();
                this.fillPart(path.getText(), objectName, ownerId, ownerName, prt);
                list.add(prt);
                if (addMeta) {
                    this.onLog(prt.getPartNumber(), prt.getObjectName(), prt.getLastModified(), prt.getSize(), prt.getETag(), prt.getOwnerId(), prt.getOwnerName());
                }
            }
        }
    }

    /**
     * Missing fields keep their defaults; the name and owner come from the response root.
     */
    private void fillPart(final String path, final String objectName, final String ownerId, final String ownerName, final PartType prt) {
        if (this.selectSubPath(path, "/ETag")) {
            prt.setETag(this.elementText());
        }
        if (this.selectSubPath(path, "/LastModified")) {
            prt.setLastModified(this.elementText());
        }
        prt.setObjectName(objectName);
        prt.setOwnerName(ownerName);
        prt.setOwnerId(ownerId);
        if (this.selectSubPath(path, "/PartNumber")) {
            prt.setPartNumber(this.elementInt());
        }
        if (this.selectSubPath(path, "/Size")) {
            prt.setSize(this.elementLong());
        }
    }

    /**
     * Uploads the input as a resumable multipart upload. An empty resumableUploadState starts a
     * new upload at part 1; otherwise it continues from the stored id and part, skipping bytes
     * already counted in uploadedBytes. State is cleared only after completion, so after a failure
     * getResumableUploadState still describes the upload.
     */
    private void uploadLargeObject(final String objectName, long size) {
        final TextBuffer path = new TextBuffer();
        boolean tempFileCreated = false;
        try {
            this.inMultipart = true;
            this.disconnect();
            if (this.resumableUploadState.length() == 0) {
                this.resumableUploadState.setText(this.initiateMultipartUpload(objectName));
                this.resumableUploadPart = 1;
            }
            // When earlier parts already cover the size, nothing is left to send and the upload is
            // just completed.
            if (this.uploadedBytes < size) {
                // With encryption on, the input is encrypted into a temporary file whose size
                // replaces the plain size; the file is deleted in finally.
                if ((size > 0L || this.pendingStream != null) && this.isEncryptionEnabled()) {
                    this.createTempFileName(path);
                    this.encryptToFile(path.getText(), true, this.payload, this.pendingStream);
                    tempFileCreated = true;
                    size = this.fileLength(path.getText());
                }
                // uploadChunk builds each part's URL from this name.
                this.uploadKeyName.setText(objectName);
                this.uploadInParts(size, this.payload, path.getText());
            }
            this.completeMultipartUpload(objectName, this.resumableUploadState.getText());
            this.uploadedBytes = 0L;
            this.resumableUploadPart = 0;
            this.resumableUploadState.clear();
        }
        finally {
            this.inMultipart = false;
            this.uploadKeyName.clear();
            if (tempFileCreated) {
                this.deleteTempFile(path.getText());
            }
            this.cleanupRequest();
        }
    }

    /**
     * Sends the pending input in one request to path. When encryption is enabled, the input goes
     * through a temporary file. The body's SHA-256 is computed into payloadHash, with a base64
     * Content-MD5 added when addMd5 is set. Inputs held in memory are sent as bytes; others are
     * streamed through sendHttp. finally closes the input, deletes the temporary file and clears
     * inMultipart.
     */
    protected void uploadFile(final String path, final int httpMethod, final boolean addMd5) {
        this.prepareInput();
        final TextBuffer tempPath = new TextBuffer();
        boolean tempFileCreated = false;
        long size = this.inputLength(this.payload);
        if ((size > 0L || this.pendingStream != null) && this.isEncryptionEnabled()) {
            this.createTempFileName(tempPath);
            this.encryptToFile(tempPath.getText(), true, this.payload, this.pendingStream);
            tempFileCreated = true;
            size = this.fileLength(tempPath.getText());
        }
        try {
            this.setContentLength(size);
            if (addMd5) {
                final TextBuffer md5 = new TextBuffer();
                this.buildObjectUrl("", tempPath.getText(), null, true, md5);
                this.addHeader("Content-MD5", md5.getText());
            }
            this.buildObjectUrl("sha256", tempPath.getText(), null, false, this.payloadHash);
            if (this.isPayloadInMemory(tempPath.getText())) {
                this.sendRequest(path, httpMethod, this.payload.getBuffer(), this.payload.length(), true);
            }
            else {
                this.sendHttp(path, httpMethod, "");
            }
        }
        finally {
            this.closeInput();
            if (tempFileCreated) {
                this.deleteTempFile(tempPath.getText());
            }
            this.inMultipart = false;
            this.cleanupRequest();
        }
    }

    /**
     * Guards every bucket operation; throws code 604.
     */
    protected void requireBucket() {
        if (this.bucket.length() == 0) {
            throw new DriverException2(604, "Bucket must be set before attempting this action.");
        }
    }

    @Override
    protected void uploadChunk(final TextBuffer data, final long size) {
        try {
            final TextBuffer uri = new TextBuffer();
            this.buildPath(this.bucket.getText(), this.uploadKeyName.getText(), uri);
            this.addQueryParamInt("partNumber", this.resumableUploadPart);
            this.addQueryParam("uploadId", this.resumableUploadState.getText());
            if (this.includeObjectMd5) {
                final TextBuffer md5 = new TextBuffer();
                this.buildObjectUrl("", "", data, true, md5);
                this.addHeader("Content-MD5", md5.getText());
            }
            this.buildObjectUrl("sha256", "", data, false, this.payloadHash);
            this.sendRequest(uri.getText(), 5, data.getBytes(), data.length(), true);
            this.lastPartInfo = this.resumableUploadPart + ";" + StringUtils3.trimChars(this.responseHeader("ETag"), new char[]{});
            if (this.provider == 10 || this.provider == 12) {
                this.partInfos.add(this.lastPartInfo);
            }
            this.uploadedBytes += (long)data.length();
            ++this.resumableUploadPart;
        }
        finally {
            this.cleanupRequest();
        }
    }

    private String getVersionParamName() {
        return (this.provider != 2) ? "versionId" : "generation";
    }

    /**
     * Queues every extra parameter; with skipExisting, names already in the query list are left as
     * they are.
     */
    private void applyRequestParams(final boolean skipExisting) {
        for (int i = 0; i < this.extraHeaders.size(); ++i) {
            final HeaderEntry hdr = (HeaderEntry)this.extraHeaders.get(i);
            if (!skipExisting || !containsName(this.requestHeaders, hdr.getName())) {
                this.addQueryParam(hdr.getName(), hdr.getValue());
            }
        }
    }

    /**
     * Writes path into uri, moves any query string it contains into the queued parameter list,
     * then rebuilds the query from that list. 'a=b' becomes name a with value b. 'a' alone, or
     * text ending in '=', is kept whole as the name with an empty value. Text that starts with '='
     * and is followed by a value is skipped.
     */
    private void appendQuery(final String path, final TextBuffer uri) {
        uri.setText(path);
        uri.trimAll();
        final int start = uri.indexOfChar('?');
        if (start > -1) {
            final StringList parms = new StringList();
            splitInto(uri.substringFrom(start + 1), "&", parms);
            uri.keepRange(0, start);
            final TextBuffer key = new TextBuffer();
            final TextBuffer value = new TextBuffer();
            for (int j = 0; j < parms.size(); ++j) {
                key.setText(parms.get(j));
                final int pos = key.indexOfChar('=');
                if (pos >= 0 && pos < key.length() - 1) {
                    if (pos <= 0) {
                        continue;
                    }
                    value.setText(key.substringFrom(pos + 1));
                    key.keepRange(0, pos);
                }
                else {
                    value.clear();
                }
                this.addQueryParam(key.getText(), value.getText());
            }
        }
        // For provider 1, the uploadId value gets a character substitution before the query is
        // written.
        if (this.provider == 1) {
            final int pos = indexOfName(this.requestHeaders, "uploadId");
            if (pos > -1) {
                final HeaderEntry hdr = (HeaderEntry)this.requestHeaders.get(pos);
                final TextBuffer temp = new TextBuffer();
                temp.setText(hdr.getValue());
                temp.replace("", "~");
                hdr.setValue(temp.getText());
            }
        }
        // Rebuilds the query in list order, with '?' before the first parameter and '&' before the
        // rest, encoding names and values.
        for (int k = 0; k < this.requestHeaders.size(); ++k) {
            final HeaderEntry parm = (HeaderEntry)this.requestHeaders.get(k);
            uri.appendChar((k > 0) ? '&' : '?');
            uri.appendEncoded(parm.getName());
            // subresources such as "versions" are sent without a value
            if (this.signedParams.indexOf(parm.getName()) < 0) {
                uri.appendChar('=');
                uri.appendEncoded(parm.getValue());
            }
        }
    }

    /**
     * Adds Content-MD5 when the request asked for it, computes the hex SHA-256 of the body only if
     * it was not precomputed, and always sends the hash as x-amz-content-sha256; an empty body
     * gives the SHA-256 of zero bytes.
     */
    private void applyPayloadHash(final byte[] bytes, final int length) {
        if (this.needsContentMd5) {
            final TextBuffer raw = new TextBuffer();
            raw.set(bytes, length);
            this.buildObjectUrl("", "", raw, true, this.scratch);
            this.addHeader("Content-MD5", this.scratch.getText());
        }
        if (this.payloadHash.length() == 0) {
            final TextBuffer raw2 = new TextBuffer();
            raw2.setFromBytes(bytes, length);
            SignerHelper.sha256Hex(raw2, this.payloadHash);
        }
        this.addHeader("x-amz-content-sha256", this.payloadHash.getText());
    }

    /**
     * Prepares credentials and headers before signing. Credential sources run in a fixed order on
     * each request: profile, EC2 role (only without profile keys), ECS role, AssumeRole, then
     * SAML, with later ones overwriting earlier keys. Tokens become x-amz-security-token headers,
     * and the raw OtherHeaders lines are parsed into the outgoing header list.
     */
    private void prepareRequestHeaders() {
        final TextBuffer text = new TextBuffer();
        if (this.profileName.length() > 0) {
            this.applyProfile(this.profileName.getText());
        }
        // EC2, ECS and role credentials are fetched only for provider 0.
        if (this.useEc2RoleCreds && this.provider == 0 && !this.signerHasCreds) {
            this.loadEc2Credentials();
        }
        if (this.useEcsRoleCreds && this.provider == 0) {
            this.loadEcsCredentials();
        }
        if (this.assumeRoleArn.length() > 0 && this.assumeRoleSessionName.length() > 0 && this.provider == 0) {
            this.assumeRole();
        }
        if (this.assumeRoleArn.length() > 0 && this.assumeRolePrincipalArn.length() > 0 && this.provider == 0) {
            this.assumeRoleWithSaml();
        }
        this.addHeader("", "");
        if (this.userToken.length() > 0 && this.provider == 0) {
            text.setFormat("{UserToken}%s", new Object[] { this.userToken.getText() });
            this.addHeader("x-amz-security-token", text.getText());
        }
        if (this.productToken.length() > 0 && this.provider == 0) {
            text.setFormat("{ProductToken}%s", new Object[] { this.productToken.getText() });
            this.addHeader("x-amz-security-token", text.getText());
        }
        // Provider 2 never receives the session token header.
        if (this.sessionToken.length() > 0 && this.provider != 2) {
            this.addHeader("x-amz-security-token", this.sessionToken.getText());
        }
        final Tokenizer toks = new Tokenizer();
        HeaderEntry currHdr = null;
        toks.setInput(this.requestHeaderText.getText(), "\r\n");
        toks.setSkipDelimiters(false);
        while (toks.hasMoreTokens()) {
            text.setText(toks.nextToken());
            final int sep = text.indexOfChar(':');
            if (sep >= 0) {
                currHdr = new HeaderEntry();
                currHdr.setNameFrom(text.getText(), sep);
                text.deleteBefore(sep + 1);
                text.trim();
                currHdr.setValue(text.getText());
                this.responseHeaders.add(currHdr);
                continue;
            }
            // a line without a colon continues the previous header
            if (currHdr != null) {
                text.trim();
                currHdr.appendValue(" ");
                currHdr.appendValue(text.getText());
            }
        }
        // For provider 2 with an API key and a project id, the header names are rewritten to use
        // its own prefix.
        if (this.provider == 2 && this.googleApiKey.length() > 0 && this.googleProjectId.length() > 0) {
            for (int i = 0; i < this.responseHeaders.size(); ++i) {
                ((HeaderEntry)this.responseHeaders.get(i)).replaceInName("", "x-goog-");
            }
        }
    }

    /**
     * Picks the signing region for url. Provider 10 always uses 'auto'. With auto-detection off
     * and a region set, region is used, and it is also used for provider 2 or a custom endpoint
     * with a %region% placeholder. Otherwise the region is parsed out of the host, falling back to
     * region, then defaultRegion, and code 202 is thrown if all are empty.
     */
    private void detectRegion(final String url, final TextBuffer regionText) {
        if (this.provider == 10) {
            regionText.setText("auto");
            return;
        }
        if (!this.autoDetectRegion && this.region.length() > 0) {
            regionText.setText(this.region.getText());
            return;
        }
        final TextBuffer host = new TextBuffer();
        if (this.provider != 2 && (this.provider != 255 || !this.urlOverride.contains("%region%"))) {
            host.setText(url);
            host.toLowerCase();
            final int schemeEnd = host.indexOf("://");
            if (schemeEnd >= 0) {
                host.dropBefore(schemeEnd + 3);
            }
            regionText.clear();
            // The accelerated host carries no region, so region or us-east-1 is used.
            if (host.contains("s3-accelerate.amazonaws.com")) {
                regionText.setText((this.region.length() > 0) ? this.region.getText() : "us-east-1");
            }
            else if (!host.contains("s3.amazonaws.com") && !host.contains("s3.wasabisys.com")) {
                int bucketPos;
                // In virtual-host mode the leading 'bucket.' label is removed, but only when the
                // bucket text is directly followed by a dot.
                if (this.useVirtualHost() && this.bucket.length() > 0 && (bucketPos = host.indexOf(this.bucket.getText())) >= 0 && host.charAt(bucketPos + this.bucket.length()) == '.') {
                    host.dropBefore(bucketPos + this.bucket.length() + 1);
                }
                // Provider 0 hosts may carry a service label in front of the region; the first one
                // found in the host name (not the path) is stripped. For example,
                // 'bkt.s3.dualstack.eu-west-2' followed by the domain loses 'bkt.' and then
                // 's3.dualstack.', leaving eu-west-2 before the domain.
                if (this.provider == 0) {
                    final TextBuffer hostNameOnly = new TextBuffer();
                    hostNameOnly.copyFrom(host);
                    final int firstPathPos = hostNameOnly.indexOf("/");
                    if (firstPathPos > 0) {
                        hostNameOnly.keepRange(0, firstPathPos);
                    }
                    final int pos2 = hostNameOnly.indexOf("s3.dualstack.");
                    if (pos2 >= 0) {
                        host.dropBefore(pos2 + 13);
                    }
                    else {
                        final int pos3 = hostNameOnly.indexOf("s3-accesspoint.");
                        if (pos3 >= 0) {
                            host.dropBefore(pos3 + 15);
                        }
                        else {
                            final int pos4 = hostNameOnly.indexOf("s3-website-");
                            if (pos4 >= 0) {
                                host.dropBefore(pos4 + 11);
                            }
                            else {
                                final int pos5 = hostNameOnly.indexOf("s3-website.");
                                if (pos5 >= 0) {
                                    host.dropBefore(pos5 + 11);
                                }
                                else {
                                    final int pos6 = hostNameOnly.indexOf("s3-fips-");
                                    if (pos6 >= 0) {
                                        host.dropBefore(pos6 + 8);
                                    }
                                    else {
                                        final int pos7 = hostNameOnly.indexOf("s3-fips.");
                                        if (pos7 >= 0) {
                                            host.dropBefore(pos7 + 8);
                                        }
                                        else {
                                            final int pos8 = hostNameOnly.indexOf("");
                                            if (pos8 >= 0) {
                                                host.dropBefore(pos8 + 3);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int subdomainPos;
                // Next, everything up to and including the provider's subdomain label is removed.
                if (textLength(this.endpointSubdomain()) > 0 && (subdomainPos = host.indexOf(this.endpointSubdomain())) >= 0) {
                    host.dropBefore(subdomainPos + textLength(this.endpointSubdomain()));
                }
                int domainPos;
                // When the domain suffix is found after at least one character, the text in front
                // of it is the region.
                if (textLength(this.defaultDomain(this.provider)) > 0 && (domainPos = host.indexOf(this.defaultDomain(this.provider))) > 0) {
                    host.keepRange(0, domainPos);
                    regionText.setText(host.getText());
                    // This label is mapped to us-east-1.
                    if (this.provider == 0 && regionText.isText("external-1")) {
                        regionText.setText("us-east-1");
                    }
                }
                else {
                    int prefixPos;
                    if ((prefixPos = host.indexOf("")) >= 0) {
                        host.dropBefore(prefixPos + 3);
                    }
                    int dotPos;
                    // Otherwise the first label is taken, but only when the host still has at
                    // least two dots.
                    if ((dotPos = host.indexOfChar('.')) >= 0 && dotPos != host.lastIndexOfChar('.')) {
                        host.keepRange(0, dotPos);
                        regionText.setText(host.getText());
                    }
                }
                if (regionText.length() == 0) {
                    regionText.setText((this.region.length() > 0) ? this.region.getText() : this.defaultRegion());
                }
                if (regionText.length() == 0) {
                    throw new DriverException2(202, "Unable to detect region string to use for signature calculation; please set the Region property.");
                }
            }
            else {
                // These global hosts carry no region, so the provider default is used.
                regionText.setText(this.defaultRegion());
            }
            return;
        }
        regionText.setText(this.region.getText());
    }

    /**
     * Sets the authorization for one request. Provider 2 with an API key and a project id sends
     * the key and the project header, and anonymousAuth skips signing. Otherwise the region is
     * detected, the signer reconfigured, and a V2 or V4 signature computed over the method, URL,
     * query list and header list.
     */
    private void signRequest(final int httpMethod, final String url) {
        if (this.provider == 2 && this.googleApiKey.length() > 0 && this.googleProjectId.length() > 0) {
            this.addHeader("x-goog-project-id", this.googleProjectId.getText());
            super.setAuthorization(this.googleApiKey.getText());
        }
        else {
            if (this.anonymousAuth) {
                return;
            }
            final TextBuffer methodText = new TextBuffer();
            final TextBuffer regionText = new TextBuffer();
            final TextBuffer authHeader = new TextBuffer();
            this.methodName(httpMethod, methodText);
            this.detectRegion(url, regionText);
            this.configureSigner();
            if (this.signatureVersion.isText("2")) {
                this.signer.signV2(methodText.getText(), url, super.getContentType(), this.requestHeaders, this.responseHeaders, authHeader);
                super.setAuthorization(authHeader.getText());
            }
            else {
                this.signer.signV4(false, methodText.getText(), regionText.getText(), url, this.requestHeaders, this.responseHeaders, this.payloadHash.getText(), authHeader);
                super.setAuthorization(authHeader.getText());
            }
        }
    }

    /**
     * Joins the outgoing header list into 'Name: value' CRLF lines for the base class.
     */
    private void applyHeaderLines() {
        final TextBuffer text = new TextBuffer();
        for (int i = 0; i < this.responseHeaders.size(); ++i) {
            final HeaderEntry hdr = (HeaderEntry)this.responseHeaders.get(i);
            text.append(hdr.getName());
            text.append(": ");
            text.append(hdr.getValue());
            text.append("\r\n");
        }
        super.setOtherHeaders(text.getText());
    }

    @Override
    protected void sendRequest(final String path, final int httpMethod, final byte[] bytes, int length, final boolean closeAfter) {
        // A negative length means the whole array.
        if (length < 0) {
            length = bytes.length;
        }
        try {
            final TextBuffer uri = new TextBuffer();
            this.applyRequestParams(false);
            this.appendQuery(path, uri);
            this.applyPayloadHash(bytes, length);
            this.prepareRequestHeaders();
            this.signRequest(httpMethod, uri.getText());
            this.applyHeaderLines();
            super.setUrl(uri.getText());
            // An empty body is sent as the shared empty array rather than as a stream.
            if (length > 0) {
                this.setRequestBody(new ByteArrayInputStream(bytes, 0, length));
            }
            else {
                this.setRequestBody(SettingsBase.EMPTY_BYTES);
            }
            this.executeRequest(httpMethod, closeAfter);
        }
        finally {
            if (!this.inMultipart) {
                this.disconnect();
            }
            this.resetTransfer();
            this.cleanupRequest();
        }
    }

    @Override
    protected void cleanupRequest() {
        super.cleanupRequest();
        this.payloadHash.clear();
        this.needsContentMd5 = false;
        super.setAuthorization("");
        super.setContentType("");
        super.setOtherHeaders("");
        super.setContentLanguage("");
    }

    @Override
    protected void throwErrorResponse(final TextBuffer data) {
        final TextBuffer msg = new TextBuffer();
        this.resetParser();
        try {
            this.responseParser.loadString(data.getText());
            this.selectPath("/Error/Code");
            msg.setText(this.elementText());
            if (this.selectIfExists("/Error/Message")) {
                msg.append(": ");
                msg.append(this.elementText());
            }
            if (this.selectIfExists("/Error/Details")) {
                msg.append(" (Details: ");
                msg.append(this.elementText());
                msg.appendChar(')');
            }
            if (this.selectIfExists("/Error/Endpoint")) {
                msg.appendFormat(" (Endpoint: %s)", new Object[] { this.elementText() });
            }
        }
        catch (Exception ex) {
            return;
        }
        throw new DriverException2(600, msg.getText());
    }

    /**
     * If the parsed response has an Error/Code element, passes its trimmed text to
     * throwErrorResponse.
     */
    private void checkErrorResponse() {
        if (this.hasPath("/Error/Code")) {
            this.scratch.clear();
            this.getResponseText(this.scratch);
            this.scratch.trim();
            this.throwErrorResponse(this.scratch);
        }
    }

    @Override
    protected String maskSecrets(final String message) {
        if (this.accessKey.length() > 0 && this.isMaskingEnabled()) {
            return message.replace(this.accessKey.getText(), "******");
        }
        return message;
    }

    /**
     * Forwards to the listener; like the other forwarding callbacks below, it does nothing without
     * a ResultListener2.
     */
    public void onNotification(final String bucketName, final String creationDate, final String ownerId, final String ownerName) {
        if (this.clientListener != null) {
            this.clientListener.onNotification(bucketName, creationDate, ownerId, ownerName);
        }
    }

    public void onWarning(final String name, final String value) {
        if (this.clientListener != null) {
            this.clientListener.onWarning(name, value);
        }
    }

    public void onRecord(final String bucketName, final String objectName, final String eTag, final long size, final String lastModified, final String ownerDisplayName, final String ownerId, final String uploadId, final String versionId, final boolean deleteMarker, final boolean latest) {
        if (this.clientListener != null) {
            this.clientListener.onRecord(bucketName, objectName, eTag, size, lastModified, ownerDisplayName, ownerId, uploadId, versionId, deleteMarker, latest);
        }
    }

    /**
     * Part callback left to subclasses; parseParts calls it for each part when asked to report.
     */
    public abstract void onLog(final int partNumber, final String objectName, final String lastModified, final long size, final String eTag, final String ownerId, final String ownerName);

    public void onStatus(final String bucketName, final String prefix) {
        if (this.clientListener != null) {
            this.clientListener.onStatus(bucketName, prefix);
        }
    }

    @Override
    public void onProgress(final int percent, final int flags, final boolean[] continueFlag) {
        if (this.clientListener != null) {
            this.clientListener.onProgress(percent, flags, continueFlag);
        }
    }
}
