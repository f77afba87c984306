/*
 * Models one HTTP API of a WAFApp: its path (literal, or a regex whose ${name} placeholders come
 * from the rule engine's named regexes), method, action parameter, and rules for domain, body,
 * params, headers, cookies, files and path params. The DataFormat constructor reads these,
 * compiles the path pattern, fills raw per-component rule maps, then merges them with rules from
 * authentication, authorization and six protection rules into aggregated maps and sorted sets of
 * mandatory names. Lookups read the aggregated maps; query and body param lookups fall back to the
 * app's default parameter. getData writes the raw maps back under the keys the constructor reads.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Keeps two layers per component. Raw maps are filled by the add methods and serialized by
 * getData. Aggregated maps are rebuilt in initComponentRule, also hold protection-rule entries,
 * and answer lookups. The public add methods touch only the raw layer, while the addLearned
 * methods write both layers.
 */
public class WAFAppHttpAPI extends WAFAppAPI {
    
    private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPI.class.getName()); 
    
    /**
     * These constants are the DataFormat keys read by the constructors and written by getData, so
     * renaming one stops data stored under the old key from being read.
     */
    public static final String PATH = "PATH";
    public static final String IS_PATH_PATTERN = "IS_PATH_PATTERN";
    public static final String METHOD = "METHOD";
    public static final String ACTION_PARAM_NAME = "ACTION_PARAM_NAME";
    public static final String ACTION_PARAM_VALUE = "ACTION_PARAM_VALUE";
    public static final String DOMAIN = "DOMAIN";
    public static final String PARAM = "PARAM";
    public static final String QUERY_PARAM = "QUERY_PARAM";
    public static final String BODY_PARAM = "BODY_PARAM";
    public static final String REQ_HEADER = "REQ_HEADER";
    public static final String FILE = "FILE";
    public static final String BODY = "BODY";
    public static final String COOKIE = "COOKIE";
    public static final String PATH_PARAM = "PATH_PARAM";
    public static final String CSRF_PROTECTION_RULE_ID = "CSRF_PROTECTION_RULE_ID";
    public static final String CSRF_PROTECTION_RULE_NAME = "CSRF_PROTECTION_RULE_NAME";
    public static final String CSRF_PROTECTION = "CSRF_PROTECTION";
    public static final String CORS_PROTECTION_RULE_ID = "CORS_PROTECTION_RULE_ID";
    public static final String CORS_PROTECTION_RULE_NAME = "CORS_PROTECTION_RULE_NAME";
    public static final String CORS_PROTECTION = "CORS_PROTECTION";
    public static final String FRAMING_PROTECTION_RULE_ID = "FRAMING_PROTECTION_RULE_ID";
    public static final String FRAMING_PROTECTION_RULE_NAME = "FRAMING_PROTECTION_RULE_NAME";
    public static final String FRAMING_PROTECTION = "FRAMING_PROTECTION";
    public static final String HTTP_CACHE_PROTECTION_RULE_ID = "HTTP_CACHE_PROTECTION_RULE_ID";
    public static final String HTTP_CACHE_PROTECTION_RULE_NAME = "HTTP_CACHE_PROTECTION_RULE_NAME";
    public static final String HTTP_CACHE_PROTECTION = "HTTP_CACHE_PROTECTION";
    public static final String REMOTE_IP_PROTECTION_RULE_ID = "REMOTE_IP_PROTECTION_RULE_ID";
    public static final String REMOTE_IP_PROTECTION_RULE_NAME = "REMOTE_IP_PROTECTION_RULE_NAME";
    public static final String REMOTE_IP_PROTECTION = "REMOTE_IP_PROTECTION";
    public static final String CAPTCHA_PROTECTION_RULE_ID = "CAPTCHA_PROTECTION_RULE_ID";
    public static final String CAPTCHA_PROTECTION_RULE_NAME = "CAPTCHA_PROTECTION_RULE_NAME";
    public static final String CAPTCHA_PROTECTION = "CAPTCHA_PROTECTION";

    public static final String RES_HEADER = "RES_HEADER";

    /**
     * Sentinel stored in actionParamName and actionParamValue when no action parameter is
     * configured. getUniquePath, getData and the getActual methods compare by reference, so a
     * value counts as the default only when it is this very constant object.
     */
    public static final String DEFAULT_ACTION_PARAM = "__Z_WAF_ACTION_PARAM__";

    /**
     * Raw request header map keyed by lowercased name. It also holds a content-length header, and
     * getData serializes from it rather than from the rule maps.
     */
    private Map<String, WAFAppHttpAPIRequestHeader> requestHeaderMap;

    /**
     * Raw file and cookie maps keyed by the exact name; getData serializes them, while lookups use
     * the rule and aggregated maps.
     */
    private Map<String, WAFAppHttpAPIFile> fileMap;

    private Map<String, WAFAppHttpAPICookie> cookieMap;
    
    protected String path;
    
    /**
     * Compiled only when isPathPattern is true, from the path after placeholder substitution; null
     * otherwise.
     */
    private Pattern pathPattern;
    
    protected String method;
    
    protected String actionParamName;
    protected String actionParamValue;
    
    private boolean isPathPattern;
    
    private ValueRule domainRule;
    
    /**
     * Rules read under PARAM. They feed aggregatedCommonParamRuleMap, which records no mandatory
     * names.
     */
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> paramMap;
    
    /**
     * Raw query and body param rules. Lookups never read these directly, only the aggregated
     * copies built from them.
     */
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> queryParamRuleMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> bodyParamRuleMap;
    
    /**
     * Resolves a query param rule by name: the aggregated query map first, then the app's default
     * parameter, so a name with no rule of its own may still get one. It reads the field on every
     * call, so it sees later rebuilds and learned rules.
     */
    private HttpComponentRuleLookup queryParamRuleLookup = (name) -> {
        WAFAppHttpAPIParam param = getQueryParamRule(name);
        if(param == null) {
            param = app.getDefaultParameter(name);
        }
        return param;
    };
    
    /**
     * Same two-step lookup as the query lookup, run against the aggregated body map.
     */
    private HttpComponentRuleLookup bodyParamRuleLookup = (name) -> {
        WAFAppHttpAPIParam param = getBodyParamRule(name);
        if (param == null) {
            param = app.getDefaultParameter(name);
        }
        return param;
    };

    private Map<String, WAFAppAPIPathParam> pathParamMap;
    
    /**
     * Sorted sets of names whose rules are mandatory, filled by the aggregation steps; each stays
     * null when no mandatory name is found on the first build.
     */
    private TreeSet<String> mandatoryQueryParam;
    private TreeSet<String> mandatoryBodyParam;
    private TreeSet<String> mandatoryRequestHeader;
    private TreeSet<String> mandatoryCookie;
    
    private ValueRule bodyRule;

    private CSRFProtectionRule csrfProtectionRule;
    private CORSAPIProtectionRule corsProtectionRule;
    private FramingProtectionRule framingProtectionRule;
    private HttpCacheProtectionRule httpCacheProtectionRule;
    private RemoteIPProtectionRule remoteIPProtectionRule;
    private CaptchaProtectionRule captchaProtectionRule;
    
    /**
     * Names as read from data, kept so getData can write the references back even when the
     * resolved rule is null.
     */
    private String csrfProtectionRuleName;
    private String corsProtectionRuleName;
    private String framingProtectionRuleName;
    private String httpCacheProtectionRuleName;
    private String remoteIpProtectionRuleName;
    private String captchaProtectionRuleName;

    private Collection<WAFAppHttpAPIResponseHeader> responseHeaders;
    /**
     * Built from response headers tagged CORS or SECURE; each stays null when no header carries
     * that tag.
     */
    private Map<String, String> corsAPIHeaders;
    private Map<String, String> secureResponseHeaders;

    /**
     * Kept apart from requestHeaderRuleMap; the aggregation sees it only as a possible mandatory
     * name.
     */
    private WAFAppHttpAPIRequestHeader contentLengthRequestHeader;

    private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> requestHeaderRuleMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIFile> fileMapRule;
    private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> cookieMapRule;

    /**
     * Rebuilt by initComponentRule from the raw maps plus protection-rule contributions. All
     * lookups read these.
     */
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> aggregatedCommonParamRuleMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> aggregatedQueryParamRuleMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIParam> aggregatedBodyParamRuleMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPICookie> aggregatedCookieMap;
    private StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> aggregatedRequestHeaderMap;

    /**
     * Leaves app, name and every rule map null, so lookups return null and no aggregation runs.
     */
    protected WAFAppHttpAPI() {
        super(null, APIDefinition.PROTOCOL.HTTP, (String) null);
    }

    /**
     * Builds only an empty aggregatedCommonParamRuleMap. The action param and all other maps stay
     * null, so getUniquePath returns the plain path.
     */
    public WAFAppHttpAPI(WAFApp app, String name, String path, String method) {
        super(app, APIDefinition.PROTOCOL.HTTP, name);

        this.path = path;
        this.method = method;
        this.aggregatedCommonParamRuleMap = new StringOrPatternKeyMap<>();
    }
    
    /**
     * Order matters here. path and isPathPattern must be set before init compiles the pattern. The
     * protection rule fields must already hold their rules when initComponentRule aggregates, or
     * those rules' contributions are left out.
     */
    public WAFAppHttpAPI(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        
        this.path = data.getString(PATH);
        this.method = data.getString(METHOD);
        
        this.actionParamName = data.getString(ACTION_PARAM_NAME);
        this.actionParamValue = data.getString(ACTION_PARAM_VALUE);
        
        // With no ACTION_PARAM_NAME, both fields become the sentinel and any ACTION_PARAM_VALUE
        // read is discarded. A name given without a value leaves the value null.
        if(this.actionParamName == null) {
            this.actionParamName = DEFAULT_ACTION_PARAM;
            this.actionParamValue = DEFAULT_ACTION_PARAM;
        }
        
        Object isPathPattern = data.get(IS_PATH_PATTERN);
        // Accepts a Boolean or a String such as "true"; any other type fails the String cast with
        // ClassCastException. An absent key leaves the flag false.
        if(isPathPattern != null) {
            this.isPathPattern = isPathPattern instanceof Boolean ? (boolean)isPathPattern:Boolean.parseBoolean((String) isPathPattern);
        }
        init();
        
        initComponentRule(data);

        initResponseHeader(data);
    }

    /**
     * Takes path and method from the definition. No component rules, pattern or protection names
     * are built. setName then derives the name, which here is just the path, because the action
     * param is the sentinel.
     */
    public WAFAppHttpAPI(WAFApp app, HttpAPIDefinition httpAPIDefinition) {
        super(app, APIDefinition.PROTOCOL.HTTP, httpAPIDefinition);

        HttpRequestDefinition requestDefinition = httpAPIDefinition;
        this.path = requestDefinition.getURI();
        this.method = requestDefinition.getMethod();
        this.actionParamName = DEFAULT_ACTION_PARAM;
        this.actionParamValue = DEFAULT_ACTION_PARAM;

        setName();
    }

    /**
     * Pattern.compile throws the unchecked PatternSyntaxException when the resolved path is not a
     * valid regex; that exception is not wrapped in APIException.
     */
    private void init() throws APIException
    {
        if (isPathPattern()) {
            String regexRefResolvedPath = subsituteURLRegexes(path);
            setPathPattern(regexRefResolvedPath);
        }
    }

    // Replaces each ${regexName} placeholder with the pattern registered under that name
    private String subsituteURLRegexes(String url) throws APIException
    {
        // Example: with url "/a/${id}/b" and "id" registered as "[0-9]+", startLoc is 3. The '}'
        // is found 4 characters later, so endLoc is 7 and regex is "id". url becomes "/a/[0-9]+/b"
        // and startLoc moves to 9, just past the inserted text, so a placeholder appearing inside
        // an inserted pattern is not expanded.
        int startLoc = 0;
        while((startLoc = url.indexOf("${", startLoc)) != -1) {
            // Searching a substring yields an offset relative to startLoc, which is why startLoc
            // is added below. The first '}' closes the placeholder, so a name cannot contain '}'.
            int endLoc = url.substring(startLoc).indexOf('}');
            
            if(endLoc == -1) {
                LOGGER.log(Level.SEVERE, "PlaceHolder not closed properly for opened at {0} location", startLoc);
                throw new APIException(APIErrorCode.PATH_PATTERN_NOT_VALID);
            }
            endLoc += startLoc;
            
            String regex = url.substring(startLoc+2, endLoc);
            String regexPatternStr;
            
            Pattern pathPattern = null;
            try {
                // Named regexes come from the rule engine singleton. A RuleException is wrapped as
                // PATH_PATTERN_NOT_VALID, and an unknown name gives PATH_PATTERN_DOES_NOT_EXIST
                // below.
                pathPattern = WAFAgentRuleEngineManager.getInstance().getRegex(regex);
            } catch (RuleException e) {
                LOGGER.log(Level.SEVERE, "Exception while resolving regex. Regex Name: {0}", regex);
                throw new APIException(APIErrorCode.PATH_PATTERN_NOT_VALID, e);
            }

            if(pathPattern == null) {
                LOGGER.log(Level.SEVERE, "No regex found. Regex Name: {0}", regex);
                throw new APIException(APIErrorCode.PATH_PATTERN_DOES_NOT_EXIST);
            }
            
            // Only the pattern text is spliced in; any flags the named Pattern was compiled with
            // do not carry over.
            regexPatternStr = pathPattern.pattern();
            
            url = url.substring(0, startLoc) + regexPatternStr + url.substring(endLoc+1);
            startLoc += regexPatternStr.length();
        }
        // Once all placeholders are filled, the backslash is dropped from every \$, \{ and \}
        // sequence, so "a\{2\}" becomes "a{2}". This also applies to text that came from inserted
        // patterns.
        url = url.replaceAll("\\\\\\$", "\\$");
        url = url.replaceAll("\\\\\\{", "\\{");
        url = url.replaceAll("\\\\\\}", "\\}");
        return url;
    }

    /**
     * Each call first adds the data's entries to the existing raw maps, then rebuilds every
     * aggregated map from scratch out of the raw maps and protection rules. A duplicate name found
     * while merging throws APIException, and the aggregated maps of later steps are then left
     * unbuilt.
     */
    public void initComponentRule(DataFormat data) throws RuleException, APIException {
        WAFAgentRuleEngineManager.getInstance(); //get and set init

        DataFormat domainDataFormat = data.getFirstChildAsFormat(DOMAIN);
        if(domainDataFormat != null) {
            // The rules built from the DOMAIN and BODY children must be ValueRules; any other rule
            // type fails the cast.
            setDomainRule((ValueRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(domainDataFormat));
        }

        DataFormat bodyDataFormat = data.getFirstChildAsFormat(BODY);
        if(bodyDataFormat != null) {
            setBodyRule((ValueRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(bodyDataFormat));
        }
        
        Collection<DataFormat> paramDataFormats = data.getAllChildAsFormat(PARAM);
        if(paramDataFormats != null) {
            for (DataFormat paramDataFormat : paramDataFormats) {
                WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, paramDataFormat);
                addParam(param);
            }
        }

        Collection<DataFormat> queryParamDataFormats = data.getAllChildAsFormat(QUERY_PARAM);
        if(queryParamDataFormats != null) {
            for (DataFormat queryParamDataFormat : queryParamDataFormats) {
                WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, queryParamDataFormat);
                addQueryParamRule(param);
            }
        }

        Collection<DataFormat> bodyParamDataFormats = data.getAllChildAsFormat(BODY_PARAM);
        if(bodyParamDataFormats != null) {
            for (DataFormat bodyParamDataFormat : bodyParamDataFormats) {
                WAFAppHttpAPIParam param = new WAFAppHttpAPIParam(app, bodyParamDataFormat);
                addBodyParamRule(param);
            }
        }

        Collection<DataFormat> headerDataFormats = data.getAllChildAsFormat(REQ_HEADER);
        if(headerDataFormats != null) {
            for (DataFormat headerDataFormat : headerDataFormats) {
                WAFAppHttpAPIRequestHeader header = new WAFAppHttpAPIRequestHeader(app, headerDataFormat);
                addRequestHeader(header);
            }
        }
        
        Collection<DataFormat> cookieDataFormats = data.getAllChildAsFormat(COOKIE);
        if(cookieDataFormats != null) {
            for (DataFormat cookieDataFormat : cookieDataFormats) {
                WAFAppHttpAPICookie cookie = new WAFAppHttpAPICookie(app, cookieDataFormat);
                addAPICookie(cookie);
            }
        }

        Collection<DataFormat> fileDataFormats = data.getAllChildAsFormat(FILE);
        if(fileDataFormats != null) {
            for (DataFormat fileDataFormat : fileDataFormats) {
                WAFAppHttpAPIFile file = new WAFAppHttpAPIFile(app, fileDataFormat);
                addFile(file);
            }
        }

        Collection<DataFormat> pathParamDataFormats = data.getAllChildAsFormat(PATH_PARAM);
        if (pathParamDataFormats != null) {
            for (DataFormat pathParamDataFormat : pathParamDataFormats) {
                WAFAppAPIPathParam pathParam = new WAFAppAPIPathParam(app, pathParamDataFormat);
                addPathParam(pathParam);
            }
        }
        
        // Common, query, body, cookie and header maps are built in turn. Each step reads only raw
        // maps and protection fields, so the order does not change the result, but a duplicate in
        // an early step stops the later ones.
        initAggregatedCommonParamRuleMap();
        initAggregatedQueryParamRuleMap();
        initAggregatedBodyParamRuleMap();
        initAggregatedCookieMap();
        initAggregatedRequestHeaderMap();
    }

    /**
     * Merges the API's own header rules first, then those of the authentication, authorization,
     * CSRF, CORS, framing, HTTP cache, remote IP and captcha rules, skipping null ones. A name in
     * two sources raises DUPLICATE_REQUEST_HEADER_RULE. Keys are compared exactly, and the API's
     * own keys are lowercased.
     */
    private void initAggregatedRequestHeaderMap() throws APIException {    
        TreeSet<String> mandatorySet = new TreeSet<>();
        aggregatedRequestHeaderMap = new StringOrPatternKeyMap<>();
        if (requestHeaderRuleMap != null)
            putRequestHeaderWithCheck(requestHeaderRuleMap, mandatorySet);
        addProtectionRequestHeaderMap(getAuthenticationRule(), mandatorySet);
        addProtectionRequestHeaderMap(getAuthorizationRule(), mandatorySet);
        addProtectionRequestHeaderMap(csrfProtectionRule, mandatorySet);
        addProtectionRequestHeaderMap(corsProtectionRule, mandatorySet);
        addProtectionRequestHeaderMap(framingProtectionRule, mandatorySet);
        addProtectionRequestHeaderMap(httpCacheProtectionRule, mandatorySet);
        addProtectionRequestHeaderMap(remoteIPProtectionRule, mandatorySet);
        addProtectionRequestHeaderMap(captchaProtectionRule, mandatorySet);
        
        // Content-length is kept out of requestHeaderRuleMap, so its mandatory flag is added here
        // by hand.
        if (this.contentLengthRequestHeader != null && this.contentLengthRequestHeader.isMandatory()) {
            mandatorySet.add(this.contentLengthRequestHeader.getName());
        }
        // When nothing is mandatory the field keeps its earlier value, which is null on the first
        // build.
        if (!mandatorySet.isEmpty())
            mandatoryRequestHeader = mandatorySet;
    }

    private void addProtectionRequestHeaderMap(HttpAPIProtectionRule protectionRule, TreeSet<String> mandatorySet) throws APIException
    {
        if (protectionRule == null) {
            return;
        }
        if (protectionRule.getProtectionHeaders() != null) {
            putRequestHeaderWithCheck(protectionRule.getProtectionHeaders(), mandatorySet);
        }
    }

    /**
     * Duplicates are checked and mandatory flags read only for keys in getMap(). The
     * getPatternMapping() entries are copied afterwards without either check.
     */
    private void putRequestHeaderWithCheck(StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> copyFromMap, TreeSet<String> mandatorySet) throws APIException
    {
        for (String key : copyFromMap.getMap().keySet()) {
            if (aggregatedRequestHeaderMap.getMap().containsKey(key)) {
                LOGGER.log(Level.SEVERE, "duplicate request header rule present, with name: {0}", key);
                throw new APIException(APIErrorCode.DUPLICATE_REQUEST_HEADER_RULE);
            }
            // Entries copied before a duplicate is found stay in the aggregated map when the
            // exception is thrown.
            aggregatedRequestHeaderMap.getMap().put(key, copyFromMap.getMap().get(key));
            if (copyFromMap.getMap().get(key).isMandatory()) {
                mandatorySet.add(key);
            }
        }
        aggregatedRequestHeaderMap.getPatternMapping().putAll(copyFromMap.getPatternMapping());
    }
    
    /**
     * Same merge as for headers, in the same source order, raising DUPLICATE_COOKIE_RULE on a
     * clash; there is no special case like content-length.
     */
    private void initAggregatedCookieMap() throws APIException {
        
        TreeSet<String> mandatorySet = new TreeSet<>();
        aggregatedCookieMap = new StringOrPatternKeyMap<>();
        if (cookieMapRule != null)
            putCookieWithCheck(cookieMapRule, mandatorySet);
        addProtectionCookieMap(getAuthenticationRule(), mandatorySet);
        addProtectionCookieMap(getAuthorizationRule(), mandatorySet);
        addProtectionCookieMap(csrfProtectionRule, mandatorySet);
        addProtectionCookieMap(corsProtectionRule, mandatorySet);
        addProtectionCookieMap(framingProtectionRule, mandatorySet);
        addProtectionCookieMap(httpCacheProtectionRule, mandatorySet);
        addProtectionCookieMap(remoteIPProtectionRule, mandatorySet);
        addProtectionCookieMap(captchaProtectionRule, mandatorySet);
        
        if (!mandatorySet.isEmpty())
            mandatoryCookie = mandatorySet;
    }

    private void addProtectionCookieMap(HttpAPIProtectionRule protectionRule, TreeSet<String> mandatorySet) throws APIException
    {
        if (protectionRule == null) {
            return;
        }
        if (protectionRule.getProtectionCookies() != null) {
            putCookieWithCheck(protectionRule.getProtectionCookies(), mandatorySet);
        }
    }

    private void putCookieWithCheck(StringOrPatternKeyMap<String, WAFAppHttpAPICookie> copyFromMap, TreeSet<String> mandatorySet) throws APIException
    {
        for(String key : copyFromMap.getMap().keySet()) {
            if(aggregatedCookieMap.getMap().containsKey(key)) {
                LOGGER.log(Level.SEVERE, "duplicate cookie rule present, with name: {0}", key);
                throw new APIException(APIErrorCode.DUPLICATE_COOKIE_RULE);
            }
            aggregatedCookieMap.getMap().put(key, copyFromMap.getMap().get(key));
            if (copyFromMap.getMap().get(key).isMandatory())
                mandatorySet.add(key);
        }
        aggregatedCookieMap.getPatternMapping().putAll(copyFromMap.getPatternMapping()); 
    }
    
    /**
     * Merges like the other steps but records no mandatory names; a clash raises
     * DUPLICATE_PARAM_RULE.
     */
    private void initAggregatedCommonParamRuleMap() throws APIException {
        this.aggregatedCommonParamRuleMap = new StringOrPatternKeyMap<>();
        if (paramMap != null)
            putCommonParamsWithCheck(this.aggregatedCommonParamRuleMap, paramMap);
        addProtectionCommonParamRuleMap(getAuthenticationRule());
        addProtectionCommonParamRuleMap(getAuthorizationRule());
        addProtectionCommonParamRuleMap(csrfProtectionRule);
        addProtectionCommonParamRuleMap(corsProtectionRule);
        addProtectionCommonParamRuleMap(framingProtectionRule);
        addProtectionCommonParamRuleMap(httpCacheProtectionRule);
        addProtectionCommonParamRuleMap(remoteIPProtectionRule);
        addProtectionCommonParamRuleMap(captchaProtectionRule);
    }
    
    /**
     * The API's query params go first, then each protection source in the same fixed order; a name
     * used twice raises DUPLICATE_PARAM_RULE.
     */
    private void initAggregatedQueryParamRuleMap() throws APIException {
        
        TreeSet<String> mandatorySet = new TreeSet<>();
        aggregatedQueryParamRuleMap = new StringOrPatternKeyMap<>();
        if(queryParamRuleMap != null)
            putParamsWithCheck(aggregatedQueryParamRuleMap, queryParamRuleMap, mandatorySet);            
        
        addProtectionQueryParamRuleMap(getAuthenticationRule(), mandatorySet);
        addProtectionQueryParamRuleMap(getAuthorizationRule(), mandatorySet);
        addProtectionQueryParamRuleMap(csrfProtectionRule, mandatorySet);
        addProtectionQueryParamRuleMap(corsProtectionRule, mandatorySet);
        addProtectionQueryParamRuleMap(framingProtectionRule, mandatorySet);
        addProtectionQueryParamRuleMap(httpCacheProtectionRule, mandatorySet);
        addProtectionQueryParamRuleMap(remoteIPProtectionRule, mandatorySet);
        addProtectionQueryParamRuleMap(captchaProtectionRule, mandatorySet);        
        
        if (!mandatorySet.isEmpty())
            mandatoryQueryParam = mandatorySet;
    }
    
    private void initAggregatedBodyParamRuleMap() throws APIException {
        
        TreeSet<String> mandatorySet = new TreeSet<>();
        aggregatedBodyParamRuleMap = new StringOrPatternKeyMap<>();
        
        if(bodyParamRuleMap != null)
            putParamsWithCheck(aggregatedBodyParamRuleMap, bodyParamRuleMap, mandatorySet);
        
        addProtectionBodyParamRuleMap(getAuthenticationRule(), mandatorySet);
        addProtectionBodyParamRuleMap(getAuthorizationRule(), mandatorySet);
        addProtectionBodyParamRuleMap(csrfProtectionRule, mandatorySet);
        addProtectionBodyParamRuleMap(corsProtectionRule, mandatorySet);
        addProtectionBodyParamRuleMap(framingProtectionRule, mandatorySet);
        addProtectionBodyParamRuleMap(httpCacheProtectionRule, mandatorySet);
        addProtectionBodyParamRuleMap(remoteIPProtectionRule, mandatorySet);
        addProtectionBodyParamRuleMap(captchaProtectionRule, mandatorySet);
         
        if (!mandatorySet.isEmpty())
            mandatoryBodyParam = mandatorySet;
    }

    /**
     * In each addProtection helper, a null rule or a null contribution map is skipped without
     * error.
     */
    private void addProtectionCommonParamRuleMap(HttpAPIProtectionRule protectionRule) throws APIException
    {
        if (protectionRule == null) {
            return;
        }
        if (protectionRule.getProtectionParameters() != null) {
            putCommonParamsWithCheck(this.aggregatedCommonParamRuleMap, protectionRule.getProtectionParameters());
            
        }
    }

    private void addProtectionQueryParamRuleMap(HttpAPIProtectionRule protectionRule,TreeSet<String> mandatorySet) throws APIException
    {
        if (protectionRule == null)
            return;
        if (protectionRule.getProtectionQueryParameters() != null)
            putParamsWithCheck(aggregatedQueryParamRuleMap, protectionRule.getProtectionQueryParameters(), mandatorySet);
    }

    private void addProtectionBodyParamRuleMap(HttpAPIProtectionRule protectionRule, TreeSet<String> mandatorySet) throws APIException
    {
        if (protectionRule == null)
            return;
        if (protectionRule.getProtectionBodyParameters() != null)
            putParamsWithCheck(aggregatedBodyParamRuleMap, protectionRule.getProtectionBodyParameters(), mandatorySet);
    }
    
    /**
     * Shared by the query and body merges, so the target map is passed in, unlike the cookie and
     * header helpers, which write to a field.
     */
    private void putParamsWithCheck(StringOrPatternKeyMap<String, WAFAppHttpAPIParam> aggregatedMap, StringOrPatternKeyMap<String, WAFAppHttpAPIParam> copyFromMap, TreeSet<String> mandatorySet) throws APIException
    {
        for(String key : copyFromMap.getMap().keySet()) {
            if(aggregatedMap.getMap().containsKey(key)) {
                LOGGER.log(Level.SEVERE, "duplicate param rule present, with name: {0}", key);
                throw new APIException(APIErrorCode.DUPLICATE_PARAM_RULE);
            }
            aggregatedMap.getMap().put(key, copyFromMap.getMap().get(key));
            if (copyFromMap.getMap().get(key).isMandatory())
                mandatorySet.add(key);
        }
        aggregatedMap.getPatternMapping().putAll(copyFromMap.getPatternMapping());
    }

    /**
     * Same as putParamsWithCheck without the mandatory set; used for common params.
     */
    private void putCommonParamsWithCheck(StringOrPatternKeyMap<String, WAFAppHttpAPIParam> aggregatedMap, StringOrPatternKeyMap<String, WAFAppHttpAPIParam> copyFromMap) throws APIException
    {
        for(String key : copyFromMap.getMap().keySet()) {
            if(aggregatedMap.getMap().containsKey(key)) {
                LOGGER.log(Level.SEVERE, "duplicate param rule present, with name: {0}", key);
                throw new APIException(APIErrorCode.DUPLICATE_PARAM_RULE);
            }
            aggregatedMap.getMap().put(key, copyFromMap.getMap().get(key));
        }
        aggregatedMap.getPatternMapping().putAll(copyFromMap.getPatternMapping());
    }

    /**
     * Resolves each protection rule by the name read from data through getAPIProtectionRule and
     * casts it to its specific type. A name that points to a rule of another type fails with
     * ClassCastException.
     */
    @Override
    protected void initProtectionRule(DataFormat data) throws APIException {
        super.initProtectionRule(data);

        this.csrfProtectionRuleName = data.getString(CSRF_PROTECTION);
        setCsrfProtectionRule((CSRFProtectionRule) getAPIProtectionRule(this.csrfProtectionRuleName));

        this.corsProtectionRuleName = data.getString(CORS_PROTECTION);
        setCorsProtectionRule((CORSAPIProtectionRule) getAPIProtectionRule(this.corsProtectionRuleName));
        
        this.framingProtectionRuleName = data.getString(FRAMING_PROTECTION);
        setFramingProtectionRule((FramingProtectionRule) getAPIProtectionRule(this.framingProtectionRuleName));

        this.httpCacheProtectionRuleName = data.getString(HTTP_CACHE_PROTECTION);
        setHttpCacheProtectionRule((HttpCacheProtectionRule) getAPIProtectionRule(this.httpCacheProtectionRuleName));

        this.remoteIpProtectionRuleName = data.getString(REMOTE_IP_PROTECTION);
        setRemoteIpProtectionRule((RemoteIPProtectionRule) getAPIProtectionRule(this.remoteIpProtectionRuleName));

        this.captchaProtectionRuleName = data.getString(CAPTCHA_PROTECTION);
        setCaptchaProtectionRule((CaptchaProtectionRule) getAPIProtectionRule(this.captchaProtectionRuleName));
    }

    /**
     * Every header goes into responseHeaders in data order. A CORS or SECURE tag also indexes the
     * header by name, where a later header with the same name replaces the earlier value. Other
     * tags appear only in the list, and responseHeaders stays null when RES_HEADER is absent.
     */
    private void initResponseHeader(DataFormat data) {
        Collection<DataFormat> responseHeaderROs = data.getAllChildAsFormat(RES_HEADER);
        if (responseHeaderROs != null) {
            responseHeaders = new ArrayList<>();
            for (DataFormat responseHeaderRO : responseHeaderROs) {
                WAFAppHttpAPIResponseHeader responseHeader = new WAFAppHttpAPIResponseHeader(responseHeaderRO);
                responseHeaders.add(responseHeader);

                if ("CORS".equals(responseHeader.getTag())) {
                    if (corsAPIHeaders == null) {
                        corsAPIHeaders = new HashMap<>();
                    }
                    corsAPIHeaders.put(responseHeader.getName(), responseHeader.getValue());
                } else if ("SECURE".equals(responseHeader.getTag())) {
                    if (secureResponseHeaders == null) {
                        secureResponseHeaders = new HashMap<>();
                    }
                    secureResponseHeaders.put(responseHeader.getName(), responseHeader.getValue());
                }
            }
        }
    }

    /**
     * Example: path "/api/do" with action name "op" and value "save" gives "/api/do?op=save". With
     * the sentinel name, the path is returned alone. A real name with a null value gives
     * "/api/do?op=null".
     */
    public String getUniquePath() {
        
        String uniquePath = path;
        
        if(this.getActionParamName() != null && this.getActionParamName() != DEFAULT_ACTION_PARAM) {
            uniquePath += "?"+this.getActionParamName() + "=" + this.getActionParamValue();
        }
            
        return uniquePath;
    }

    public String getPath()
    {
        return path;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }
    
    /**
     * Names longer than 100 characters are cut to their first 99, so a 150-character unique path
     * yields a 99-character name, while one of exactly 100 is kept whole.
     */
    public void setName()
    {
        this.name = getUniquePath();
        if(this.name.length() > 100) // TODO: constant for MAX Length
            this.name = this.name.substring(0, 99);
    }
    
    private void setPathPattern(String regexRefResolvedPath) throws APIException
    {
        this.pathPattern = Pattern.compile(regexRefResolvedPath);
    }

    public Pattern getPathPattern()
    {
        return pathPattern;
    }

    public String getMethod()
    {
        return method;
    }

    public void setActionParamName(String actionParamName)
    {
        this.actionParamName = actionParamName;
    }
    
    public String getActionParamName()
    {
        return actionParamName;
    }

    /**
     * Hides the sentinel: returns null when no action parameter was configured, else the stored
     * name.
     */
    public String getActualActionParamName()
    {
        return this.actionParamName==DEFAULT_ACTION_PARAM?null:this.actionParamName;
    }

    public void setActionParamValue(String actionParamValue)
    {
        this.actionParamValue = actionParamValue;
    }
    
    public String getActionParamValue()
    {
        return actionParamValue;
    }

    /**
     * Same as getActualActionParamName, applied to the value.
     */
    public String getActualActionParamValue()
    {
        return this.actionParamValue==DEFAULT_ACTION_PARAM?null:this.actionParamValue;
    }

    public boolean isPathPattern()
    {
        return isPathPattern;
    }

    public Collection<WAFAppHttpAPIResponseHeader> getResponseHeaders() {
        return responseHeaders;
    }

    public Map<String, String> getCorsAPIHeaders() {
        return this.corsAPIHeaders;
    }

    public Map<String, String> getSecureResponseHeaders() {
        return this.secureResponseHeaders;
    }

    void setDomainRule(ValueRule domainRule)
    {
        this.domainRule = domainRule;
    }

    public Rule getDomainRule()
    {
        return domainRule;
    }

    /**
     * Called only while reading PARAM data, before the aggregated common map is rebuilt.
     */
    private void addParam(WAFAppHttpAPIParam param)
    {
        if(paramMap == null) {
            paramMap = new StringOrPatternKeyMap<>();
        }
        
        paramMap.put(param.getName(), param.getNamePattern(), param);
    }

    /**
     * Writes only the raw map, so getQueryParamRuleLookup ignores the new rule until
     * initComponentRule rebuilds the aggregated maps; getData does serialize it.
     */
    public void addQueryParamRule(WAFAppHttpAPIParam param)
    {
        if(queryParamRuleMap == null) {
            queryParamRuleMap = new StringOrPatternKeyMap<>();
        }
        
        queryParamRuleMap.put(param.getName(), param.getNamePattern(), param);
    }

    /**
     * Writes both layers, so the rule is found at once and serialized. No duplicate check runs and
     * mandatoryQueryParam is not updated, so a mandatory learned rule is not listed there.
     */
    public void addLearnedQueryParamRule(WAFAppHttpAPIParam param)
    {
        addQueryParamRule(param);
        if(this.aggregatedQueryParamRuleMap == null) {
            this.aggregatedQueryParamRuleMap = new StringOrPatternKeyMap<>();
        }
        this.aggregatedQueryParamRuleMap.put(param.getName(), param.getNamePattern(), param);
    }

    public void addBodyParamRule(WAFAppHttpAPIParam param)
    {
        if(bodyParamRuleMap == null) {
            bodyParamRuleMap = new StringOrPatternKeyMap<>();
        }
        
        bodyParamRuleMap.put(param.getName(), param.getNamePattern(), param);
    }

    /**
     * Body counterpart of addLearnedQueryParamRule, with no duplicate check and no update to
     * mandatoryBodyParam.
     */
    public void addLearnedBodyParamRule(WAFAppHttpAPIParam param) {
        addBodyParamRule(param);
        if (this.aggregatedBodyParamRuleMap == null) {
            this.aggregatedBodyParamRuleMap = new StringOrPatternKeyMap<>();
        }
        this.aggregatedBodyParamRuleMap.put(param.getName(), param.getNamePattern(), param);
    }
    
    /**
     * Returns null when the map was never built, as after the HttpAPIDefinition or no-arg
     * constructor.
     */
    WAFAppHttpAPIParam getCommonParamRule(String name) {
        WAFAppHttpAPIParam param = null;
        if (this.aggregatedCommonParamRuleMap != null) {
            param = this.aggregatedCommonParamRuleMap.get(name);
        }
        return param;
    }

    /**
     * Returns the live aggregated map, so changes made through it affect later lookups.
     */
    protected Map<String, WAFAppHttpAPIParam> getAggregatedCommonParamMap() {
        return this.aggregatedCommonParamRuleMap;
    }
    
    private WAFAppHttpAPIParam getQueryParamRule(String name) {
        WAFAppHttpAPIParam param = null;
        if (this.aggregatedQueryParamRuleMap != null) {
            param = this.aggregatedQueryParamRuleMap.get(name);
        }
        return param;
    }
    
    public HttpComponentRuleLookup getQueryParamRuleLookup() {
        return queryParamRuleLookup;
    }
    
    private WAFAppHttpAPIParam getBodyParamRule(String name) {
        WAFAppHttpAPIParam paramRule = null;
        if(this.aggregatedBodyParamRuleMap != null) {
            paramRule = this.aggregatedBodyParamRuleMap.get(name);
        }
        return paramRule;
    }
    
    public HttpComponentRuleLookup getBodyParamRuleLookup() {
        return bodyParamRuleLookup;
    }
    
    /**
     * The raw map keys on the lowercased name, so a later header that differs only in case
     * replaces the earlier one there. The header is then routed to the rule map or the
     * content-length slot.
     */
    public void addRequestHeader(WAFAppHttpAPIRequestHeader header)
    {
        if(this.requestHeaderMap == null) {
            this.requestHeaderMap = new HashMap<>();
        }
        
        this.requestHeaderMap.put(StringUtil.toLowerCase(header.getName()), header);  
        addRequestHeaderRule(header);
    }

    private void addRequestHeaderRule(WAFAppHttpAPIRequestHeader header) {
        // Content-length is matched regardless of case and held in its own field, where a later
        // one replaces an earlier one. Every other header goes into the rule map under its
        // lowercased name.
        if (header.name.equalsIgnoreCase("content-length")) {
            contentLengthRequestHeader = header;
        } else {
            if (requestHeaderRuleMap == null) {
                this.requestHeaderRuleMap = new StringOrPatternKeyMap<>();
            }
            this.requestHeaderRuleMap.put(StringUtil.toLowerCase(header.getName()), header.getNamePattern(), header);
        }
    }

    /**
     * Writes the raw map, the rule map and the aggregated map. The aggregated key is the name as
     * given, not lowercased, and a content-length header is added to the aggregated map here as
     * well.
     */
    public void addLearnedRequestHeaderRule(WAFAppHttpAPIRequestHeader header) {
        addRequestHeader(header);
        
        if(this.aggregatedRequestHeaderMap == null) {
            this.aggregatedRequestHeaderMap = new StringOrPatternKeyMap<>();
        }
        this.aggregatedRequestHeaderMap.put(header.getName(), header.getNamePattern(), header);
    }

    /**
     * Answers from the aggregated map, so headers contributed by protection rules are found. The
     * API's own headers are stored there under lowercased names, so an exact match on them needs
     * the lowercased name.
     */
    public WAFAppHttpAPIRequestHeader getRequestHeader(String name)
    {
        if(this.aggregatedRequestHeaderMap != null) {
            return this.aggregatedRequestHeaderMap.get(name);
        }
        return null;
    }
    
    public StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getRequestHeaderRuleMap() {
        return this.requestHeaderRuleMap;
    }
    
    /**
     * The raw map keys on the exact cookie name; the same cookie then goes into the rule map with
     * its name pattern.
     */
    public void addAPICookie(WAFAppHttpAPICookie cookie)
    {
        if(this.cookieMap == null) {
            this.cookieMap = new HashMap<>();
        }
        
        this.cookieMap.put(cookie.getName(), cookie);
        addAPICookieRule(cookie);
    }
    
    private void addAPICookieRule(WAFAppHttpAPICookie cookie) {
        if (this.cookieMapRule == null) {
            this.cookieMapRule = new StringOrPatternKeyMap<>();
        }
        this.cookieMapRule.put(cookie.getName(), cookie.getNamePattern(), cookie);
    }
    
    /**
     * Writes the raw, rule and aggregated maps without a duplicate check; mandatoryCookie is not
     * updated.
     */
    public void addLearnedAPICookieRule(WAFAppHttpAPICookie cookie) {
        addAPICookie(cookie);
        if (this.aggregatedCookieMap == null) {
            this.aggregatedCookieMap = new StringOrPatternKeyMap<>();
        }
        this.aggregatedCookieMap.put(cookie.getName(), cookie.getNamePattern(), cookie);
    }
    
    /**
     * Answers from the aggregated map, which includes cookies contributed by protection rules;
     * returns null before any aggregation.
     */
    public WAFAppHttpAPICookie getCookie(String cookieName)
    {
        if(this.aggregatedCookieMap != null) {
            return this.aggregatedCookieMap.get(cookieName);
        }
        return null;
    }
    
    public StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getCookieMapRule() {
        return this.cookieMapRule;
    }
    
    private void addPathParam(WAFAppAPIPathParam pathParam)
    {
        if(pathParamMap == null) {
            pathParamMap = new HashMap<>();
        }
         
        pathParamMap.put(pathParam.getName(), pathParam);
    }
    
    /**
     * Replaces the whole map, including entries added from PATH_PARAM data; getData then
     * serializes the new map.
     */
    public void setPathParam(Map<String, WAFAppAPIPathParam> pathParamMap)
    {
        this.pathParamMap = pathParamMap;
    }

    /**
     * Throws NullPointerException when no path params were ever added or set.
     */
    public WAFAppAPIPathParam getPathParam(String key)
    {
        return pathParamMap.get(key);
    }
    
    public Map<String, WAFAppAPIPathParam> getPathParamMap()
    {
        return pathParamMap;
    }
    
    /**
     * File rules are never merged with protection rules, so getFile reads fileMapRule directly.
     */
    public void addFile(WAFAppHttpAPIFile file)
    {
        if(fileMap == null) {
            fileMap = new HashMap<>();
        }
        
        fileMap.put(file.getName(), file);  
        addFileRule(file);
    }

    private void addFileRule(WAFAppHttpAPIFile file) {
        if(fileMapRule == null) {
            fileMapRule = new StringOrPatternKeyMap<>();
        }
        
        fileMapRule.put(file.getName(), file.getNamePattern(), file);            
    }
    
    public WAFAppHttpAPIFile getFile(String name)
    {
        if(fileMapRule != null) {
            return fileMapRule.get(name);
        }
        return null;
    }
    
    public StringOrPatternKeyMap<String, WAFAppHttpAPIFile> getFileMapRule() {
        return fileMapRule;
    }
    
    void setBodyRule(ValueRule bodyRule)
    {
        this.bodyRule = bodyRule;
    }
    
    public ValueRule getBodyRule()
    {
        return bodyRule;
    }

    /**
     * Returns the same field as getCsrfProtectionRule.
     */
    public CSRFProtectionRule getCSRFfProtectionRule() {
        return this.csrfProtectionRule;
    }

    public CORSAPIProtectionRule getCORSProtectionRule() {
        return this.corsProtectionRule;
    }

    public FramingProtectionRule getFramingProtectionRule() {
        return this.framingProtectionRule;
    }

    public HttpCacheProtectionRule getHttpCacheProtectionRule() {
        return this.httpCacheProtectionRule;
    }

    public RemoteIPProtectionRule getRemoteIPProtectionRule() {
        return this.remoteIPProtectionRule;
    }

    public CaptchaProtectionRule getCaptchaProtectionRule() {
        return this.captchaProtectionRule;
    }

    public String getCsrfProtectionRuleName() {
        return this.csrfProtectionRuleName;
    }

    public String getCorsProtectionRuleName() {
        return this.corsProtectionRuleName;
    }

    public CSRFProtectionRule getCsrfProtectionRule() {
        return this.csrfProtectionRule;
    }

    private void setCsrfProtectionRule(CSRFProtectionRule csrfProtectionRule) {
        this.csrfProtectionRule = csrfProtectionRule;
    }

    public CORSAPIProtectionRule getCorsProtectionRule() {
        return this.corsProtectionRule;
    }

    private void setCorsProtectionRule(CORSAPIProtectionRule corsProtectionRule) {
        this.corsProtectionRule = corsProtectionRule;
    }

    private void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIPProtectionRule) {
        this.remoteIPProtectionRule = remoteIPProtectionRule;
    }

    private void setFramingProtectionRule(FramingProtectionRule framingProtectionRule) {
        this.framingProtectionRule = framingProtectionRule;
    }

    private void setHttpCacheProtectionRule(HttpCacheProtectionRule httpCacheProtectionRule) {
        this.httpCacheProtectionRule = httpCacheProtectionRule;
    }

    private void setCaptchaProtectionRule(CaptchaProtectionRule captchaProtectionRule) {
        this.captchaProtectionRule = captchaProtectionRule;
    }

    public String getFramingProtectionRuleName() {
        return this.framingProtectionRuleName;
    }

    public String getHttpCacheProtectionRuleName() {
        return this.httpCacheProtectionRuleName;
    }

    public String getRemoteIpProtectionRuleName() {
        return this.remoteIpProtectionRuleName;
    }

    public String getCaptchaProtectionRuleName() {
        return this.captchaProtectionRuleName;
    }

    /**
     * Each mandatory getter returns the live set, or null when no mandatory name was found, so
     * callers must handle null.
     */
    public TreeSet<String> getMandatoryQueryParams() {
        return this.mandatoryQueryParam;
    }

    public TreeSet<String> getMandatoryBodyParams() {
        return this.mandatoryBodyParam;
    }

    public TreeSet<String> getMandatoryRequestHeaders() {
        return this.mandatoryRequestHeader;
    }

    public TreeSet<String> getMandatoryCookies() {
        return this.mandatoryCookie;
    }

    public WAFAppHttpAPIRequestHeader getContentLengthRequestHeader() {
        return this.contentLengthRequestHeader;
    }
    
    /**
     * Writes the raw maps rather than the aggregated ones, so protection-contributed rules are not
     * copied into this API's data, and protection rules are written by name only. The compiled
     * path pattern is not stored; it is rebuilt from PATH and IS_PATH_PATTERN on reading.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) 
    {
        DataFormat data = super.getData(formatter);
        
        data.put(PATH, getPath());
        // The flag is written only when true, and reading treats an absent key as false.
        if(isPathPattern()) {
            data.put(IS_PATH_PATTERN, isPathPattern());
        }
        data.put(METHOD, getMethod());
        
        // Sentinel values are skipped, so on reading the name is absent and both fields become the
        // sentinel again.
        if(getActionParamName() != null && getActionParamName() != DEFAULT_ACTION_PARAM) {
            data.put(ACTION_PARAM_NAME, getActionParamName());
        }
        
        if(getActionParamValue() != null && getActionParamValue() != DEFAULT_ACTION_PARAM) {
            data.put(ACTION_PARAM_VALUE, getActionParamValue());
        }
        
        if(getDomainRule() != null) {
            data.putChildViaFormat(DOMAIN, getDomainRule().getData(formatter));
        }
        
        if(paramMap != null) {
            Collection<DataFormat> paramDataFormats = new ArrayList<>();
            
            for (WAFAppHttpAPIParam param : paramMap.values()) {
                paramDataFormats.add(param.getData(formatter));
            }
            data.putChildViaFormat(PARAM, paramDataFormats); 
        }
        
        if(queryParamRuleMap != null) {
            Collection<DataFormat> paramDataFormats = new ArrayList<>();
            
            for (WAFAppHttpAPIParam param : queryParamRuleMap.values()) {
                paramDataFormats.add(param.getData(formatter));
            }
            data.putChildViaFormat(QUERY_PARAM, paramDataFormats); 
        }

        if(bodyParamRuleMap != null) {
            Collection<DataFormat> paramDataFormats = new ArrayList<>();
            
            for (WAFAppHttpAPIParam param : bodyParamRuleMap.values()) {
                paramDataFormats.add(param.getData(formatter));
            }
            data.putChildViaFormat(BODY_PARAM, paramDataFormats); 
        }

        // Serializes from the raw header map, so a content-length header is written like any other
        // header.
        if(requestHeaderMap != null) {
            Collection<DataFormat> headerDataFormats = new ArrayList<>();
            
            for (WAFAppHttpAPIRequestHeader header : requestHeaderMap.values()) {
                headerDataFormats.add(header.getData(formatter));
            }
            data.putChildViaFormat(REQ_HEADER, headerDataFormats); 
        }   

        if(getPathParamMap() != null) {
            Collection<DataFormat> pathParamDataFormats = new ArrayList<>();
            
            for (WAFAppAPIPathParam pathParam : getPathParamMap().values()) {
                pathParamDataFormats.add(pathParam.getData(formatter));
            }
            data.putChildViaFormat(PATH_PARAM, pathParamDataFormats); 
        }

        if(cookieMap != null) {
            Collection<DataFormat> cookieDataFormat = new ArrayList<>();
            for(WAFAppHttpAPICookie cookie : cookieMap.values()) {
                cookieDataFormat.add(cookie.getData(formatter));
            }
            data.putChildViaFormat(COOKIE, cookieDataFormat);
        }

        if(fileMap != null) {
            Collection<DataFormat> fileDataFormats = new ArrayList<>();
            
            for (WAFAppHttpAPIFile file : fileMap.values()) {
                fileDataFormats.add(file.getData(formatter));
            }
            data.putChildViaFormat(FILE, fileDataFormats); 
        }
        
        if(getBodyRule() != null) {
            data.putChildViaFormat(BODY, getBodyRule().getData(formatter));
        }

        if(getCsrfProtectionRuleName() != null) {
            data.put(CSRF_PROTECTION, getCsrfProtectionRuleName());
        }

        if(getCorsProtectionRuleName() != null) {
            data.put(CORS_PROTECTION, getCorsProtectionRuleName());
        }

        if(getFramingProtectionRuleName() != null) {
            data.put(FRAMING_PROTECTION, getFramingProtectionRuleName());
        }

        if(getHttpCacheProtectionRuleName() != null) {
            data.put(HTTP_CACHE_PROTECTION, getHttpCacheProtectionRuleName());
        }

        if(getRemoteIpProtectionRuleName() != null) {
            data.put(REMOTE_IP_PROTECTION, getRemoteIpProtectionRuleName());
        }

        if(getCaptchaProtectionRuleName() != null) {
            data.put(CAPTCHA_PROTECTION, getCaptchaProtectionRuleName());
        }

        // Written from the full list in order, so headers tagged CORS or SECURE are included
        // alongside the rest.
        if (getResponseHeaders() != null) {
            data.putChildViaFormat(RES_HEADER, getResponseHeaders().stream().map(res -> res.getData(formatter)).collect(Collectors.toList()));
        }

        return data;
    }
}
