package com.zoho.waf.agent;

import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The protection rules for one app. A rule that came in as a reference is held with its name; one
 * built from a child block has no name. getData writes named rules back as names and unnamed ones
 * inline, so each rule keeps the form it was read in.
 */
public class AppProtection implements DataFormattable
{
  private static final Logger LOGGER = Logger.getLogger(AppProtection.class.getName());
  
  public static final String HSTS_PROTECTION = "HSTS_PROTECTION";
  public static final String PATH_TRAVERSAL_PROTECTION = "PATH_TRAVERSAL_PROTECTION";
  public static final String MATRIX_PARAM_PROTECTION = "MATRIX_PARAM_PROTECTION";
  public static final String METHOD_PROTECTION = "METHOD_PROTECTION";
  public static final String REMOTE_IP_PROTECTION = "REMOTE_IP_PROTECTION";
  public static final String SQL_INJECTION_PROTECTION = "SQL_INJECTION_PROTECTION";
  public static final String SSRF_PROTECTION = "SSRF_PROTECTION";
  public static final String XSS_PROTECTION = "XSS_PROTECTION";
  public static final String OS_COMMAND_INJECTION_PROTECTION = "OS_COMMAND_INJECTION_PROTECTION";
  public static final String CODE_INJECTION_PROTECTION = "CODE_INJECTION_PROTECTION";
  
  private String hstsProtectionRuleName;
  private HSTSAPIProtectionRule hstsProtectionRule;
  
  private String matrixParamProtectionRuleName;
  private MatrixParamAPIProtectionRule matrixParamProtectionRule;
  
  private String methodProtectionRuleName;
  private HttpMethodProtectionRule methodProtectionRule;
  
  private String remoteIpProtectionRuleName;
  private RemoteIPProtectionRule remoteIpProtectionRule;
  
  private String pathTraversalProtectionName;
  private PathTraversalProtection pathTraversalProtection;
  
  private String sqlInjectionProtectionName;
  private HttpAPIAttackProtection sqlInjectionProtection;
  
  private String ssrfProtectionName;
  private HttpAPIAttackProtection ssrfProtection;
  
  private String xssProtectionName;
  private HttpAPIAttackProtection xssProtection;
  
  private String osCommandInjectionProtectionName;
  private HttpAPIAttackProtection osCommandInjectionProtection;
  
  private String codeInjectionProtectionName;
  private HttpAPIAttackProtection codeInjectionProtection;
  
  /**
   * Every rule and name starts null; rules are attached later through the package-private setters.
   */
  public AppProtection()
  {
  }
  
  /**
   * For the first five kinds, a string value under the key is a reference resolved through
   * app.getAppOrDefaultAPIProtectionRule, and it wins over a child block under the same key. A
   * child block is built into a new rule. If that throws RuleException or APIException, the error
   * is logged and the rule stays null, so one bad rule does not stop the rest from loading.
   */
  public AppProtection(WAFApp app, DataFormat data)
  {
    hstsProtectionRuleName = data.getString(HSTS_PROTECTION);
    // The name is stored before the lookup and kept even if the lookup returns null, so getData
    // still writes the reference back.
    if (hstsProtectionRuleName != null)
    {
      // The cast expects the name to resolve to an HSTS rule. A rule of any other type throws
      // ClassCastException here, while a null result just leaves the field null.
      this.hstsProtectionRule = (HSTSAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(hstsProtectionRuleName);
    }
    else
    {
      DataFormat hstsProtectionRuleData = data.getFirstChildAsFormat(HSTS_PROTECTION);
      if (hstsProtectionRuleData != null)
      {
        try
        {
          // hstsProtectionRuleName stays null on this path, which is what makes getData write this
          // rule inline.
          this.hstsProtectionRule = new HSTSAPIProtectionRule(app, hstsProtectionRuleData);
        }
        catch (RuleException | APIException t)
        {
          LOGGER.log(Level.SEVERE, "HSTS Protection Rule initialize failed with exception. Rule: "+hstsProtectionRuleData.getOriginal(), t);
        }
      }
    }
    
    matrixParamProtectionRuleName = data.getString(MATRIX_PARAM_PROTECTION);
    if (matrixParamProtectionRuleName != null)
    {
      this.matrixParamProtectionRule = (MatrixParamAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(matrixParamProtectionRuleName);
    }
    else
    {
      DataFormat matrixParamProtectionRuleData = data.getFirstChildAsFormat(MATRIX_PARAM_PROTECTION);
      if (matrixParamProtectionRuleData != null)
      {
        try
        {
          this.matrixParamProtectionRule = new MatrixParamAPIProtectionRule(app, matrixParamProtectionRuleData);
        }
        catch (RuleException | APIException t)
        {
          LOGGER.log(Level.SEVERE, "Matrix param Protection Rule initialize failed with exception. Rule: "+matrixParamProtectionRuleData.getOriginal(), t);
        }
      }
    }

    methodProtectionRuleName = data.getString(METHOD_PROTECTION);
    if (methodProtectionRuleName != null)
    {
      this.methodProtectionRule = (HttpMethodProtectionRule) app.getAppOrDefaultAPIProtectionRule(methodProtectionRuleName);
    }
    else
    {
      DataFormat methodProtectionRuleData = data.getFirstChildAsFormat(METHOD_PROTECTION);
      if (methodProtectionRuleData != null)
      {
        try
        {
          this.methodProtectionRule = new HttpMethodProtectionRule(app, methodProtectionRuleData);
        }
        catch (RuleException | APIException t)
        {
          LOGGER.log(Level.SEVERE, "Methods Protection Rule initialize failed with exception. Rule: "+methodProtectionRuleData.getOriginal(), t);
        }
      }
    }

    remoteIpProtectionRuleName = data.getString(REMOTE_IP_PROTECTION);
    if (remoteIpProtectionRuleName != null)
    {
      this.remoteIpProtectionRule = (RemoteIPProtectionRule) app.getAppOrDefaultAPIProtectionRule(remoteIpProtectionRuleName);
    }
    else
    {
      DataFormat remoteIpProtectionRuleData = data.getFirstChildAsFormat(REMOTE_IP_PROTECTION);
      if (remoteIpProtectionRuleData != null)
      {
        try
        {
          this.remoteIpProtectionRule = new RemoteIPProtectionRule(app, remoteIpProtectionRuleData);
        }
        catch (RuleException | APIException t)
        {
          LOGGER.log(Level.SEVERE, "Remote IP Protection Rule initialize failed with exception. Rule: "+remoteIpProtectionRuleData.getOriginal(), t);
        }
      }
    }
    
    pathTraversalProtectionName = data.getString(PATH_TRAVERSAL_PROTECTION);
    if (pathTraversalProtectionName != null)
    {
      this.pathTraversalProtection = (PathTraversalProtection) app.getAppOrDefaultAPIProtectionRule(pathTraversalProtectionName);
    }
    else
    {
      DataFormat pathTraversalProtectionData = data.getFirstChildAsFormat(PATH_TRAVERSAL_PROTECTION);
      if (pathTraversalProtectionData != null)
      {
        try
        {
          this.pathTraversalProtection = new PathTraversalProtection(app, pathTraversalProtectionData);
        }
        catch (RuleException | APIException t)
        {
          LOGGER.log(Level.SEVERE, "Path traversal Protection Rule initialize failed with exception. Rule: "+pathTraversalProtectionData.getOriginal(), t);
        }
      }
    }
    
    // The remaining attack protections are accepted only as names. A child block under these keys
    // is never read or built.
    sqlInjectionProtectionName = data.getString(SQL_INJECTION_PROTECTION);
    if (sqlInjectionProtectionName != null)
    {
      // This cast checks only the shared type HttpAPIAttackProtection, not which attack kind the
      // named rule covers.
      this.sqlInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(sqlInjectionProtectionName);
    }
    
    ssrfProtectionName = data.getString(SSRF_PROTECTION);
    if (ssrfProtectionName != null)
    {
      this.ssrfProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.ssrfProtectionName);
    }
    
    xssProtectionName = data.getString(XSS_PROTECTION);
    if (xssProtectionName != null)
    {
      this.xssProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.xssProtectionName);
    }
    
    osCommandInjectionProtectionName = data.getString(OS_COMMAND_INJECTION_PROTECTION);
    if (osCommandInjectionProtectionName != null)
    {
      this.osCommandInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.osCommandInjectionProtectionName);
    }
    
    codeInjectionProtectionName = data.getString(CODE_INJECTION_PROTECTION);
    if (codeInjectionProtectionName != null)
    {
      this.codeInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.codeInjectionProtectionName);
    }
  }

  /**
   * Each getter returns null when its kind was not configured or its inline rule failed to build.
   */
  public HSTSAPIProtectionRule getHstsProtectionRule()
  {
    return hstsProtectionRule;
  }

  public MatrixParamAPIProtectionRule getMatrixParamProtectionRule()
  {
    return matrixParamProtectionRule;
  }
  
  public HttpMethodProtectionRule getMethodProtectionRule()
  {
    return methodProtectionRule;
  }

  public RemoteIPProtectionRule getRemoteIPProtectionRule()
  {
    return remoteIpProtectionRule;
  }

  public PathTraversalProtection getPathTraversalProtection()
  {
    return pathTraversalProtection;
  }

  public HttpAPIAttackProtection getSQLInjectionProtection()
  {
    return sqlInjectionProtection;
  }
  
  public HttpAPIAttackProtection getSSRFProtection()
  {
    return ssrfProtection;
  }
  
  public HttpAPIAttackProtection getXSSProtection()
  {
    return xssProtection;
  }
  
  public HttpAPIAttackProtection getOsCommandInjectionProtection()
  {
    return osCommandInjectionProtection;
  }
  
  public HttpAPIAttackProtection getCodeInjectionProtection()
  {
    return codeInjectionProtection;
  }

  /**
   * Setting a rule also replaces the stored name with getName, so getData then emits it as a
   * reference rather than inline. Passing null clears both.
   */
  void setHstsProtectionRule(HSTSAPIProtectionRule hstsProtectionRule)
  {
    this.hstsProtectionRule = hstsProtectionRule;
    if (this.hstsProtectionRule == null)
    {
      hstsProtectionRuleName = null;
    }
    else
    {
      hstsProtectionRuleName = hstsProtectionRule.getName();
    }
  }

  void setMatrixParamProtectionRule(MatrixParamAPIProtectionRule matrixParamProtectionRule)
  {
    this.matrixParamProtectionRule = matrixParamProtectionRule;
    if (this.matrixParamProtectionRule == null)
    {
      matrixParamProtectionRuleName = null;
    }
    else
    {
      matrixParamProtectionRuleName = matrixParamProtectionRule.getName();
    }
  }
  
  void setMethodProtectionRule(HttpMethodProtectionRule methodProtectionRule)
  {
    this.methodProtectionRule = methodProtectionRule;
    if (this.methodProtectionRule == null)
    {
      methodProtectionRuleName = null;
    }
    else
    {
      methodProtectionRuleName = methodProtectionRule.getName();
    }
  }

  void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIpProtectionRule)
  {
    this.remoteIpProtectionRule = remoteIpProtectionRule;
    if (this.remoteIpProtectionRule == null)
    {
      remoteIpProtectionRuleName = null;
    }
    else
    {
      remoteIpProtectionRuleName = remoteIpProtectionRule.getName();
    }
  }

  void setPathTraversalProtection(PathTraversalProtection pathTraversalProtection)
  {
    this.pathTraversalProtection = pathTraversalProtection;
    if (this.pathTraversalProtection == null)
    {
      pathTraversalProtectionName = null;
    }
    else
    {
      pathTraversalProtectionName = pathTraversalProtection.getName();
    }
  }

  void setSQLInjectionProtection(HttpAPIAttackProtection sqlInjectionProtection)
  {
    this.sqlInjectionProtection = sqlInjectionProtection;
    if (sqlInjectionProtection == null)
    {
      sqlInjectionProtectionName = null;
    }
    else
    {
      sqlInjectionProtectionName = sqlInjectionProtection.getName();
    }
  }
  
  void setSSRFProtection(HttpAPIAttackProtection ssrfInjectionProtection)
  {
    this.ssrfProtection = ssrfInjectionProtection;
    if (ssrfInjectionProtection == null)
    {
      ssrfProtectionName = null;
    }
    else
    {
      ssrfProtectionName = ssrfInjectionProtection.getName();
    }
  }
  
  void setXSSProtection(HttpAPIAttackProtection xssProtection)
  {
    this.xssProtection = xssProtection;
    if (xssProtection == null)
    {
      xssProtectionName = null;
    }
    else
    {
      xssProtectionName = xssProtection.getName();
    }
  }
  
  void setOSCommandInjectionProtection(HttpAPIAttackProtection osCommandInjectionProtection)
  {
    this.osCommandInjectionProtection = osCommandInjectionProtection;
    if (osCommandInjectionProtection == null)
    {
      osCommandInjectionProtectionName = null;
    }
    else
    {
      osCommandInjectionProtectionName = osCommandInjectionProtection.getName();
    }
  }
  
  void setCodeInjectionProtection(HttpAPIAttackProtection rceProtection)
  {
    this.codeInjectionProtection = rceProtection;
    if (rceProtection == null)
    {
      codeInjectionProtectionName = null;
    }
    else
    {
      codeInjectionProtectionName = rceProtection.getName();
    }
  }
  
  /**
   * The output mirrors what the constructor reads. A non-null name is written as a plain string
   * under the key; otherwise a non-null rule is written as its own data in a child block; nothing
   * is written when both are null.
   */
  @Override
  public DataFormat getData(FormatFactory formatter)
  {
    DataFormat data = formatter.newInstance();
    
    if (hstsProtectionRuleName != null)
    {
      data.put(HSTS_PROTECTION, hstsProtectionRuleName);
    }
    else if (hstsProtectionRule != null)
    {
      data.putChildViaFormat(HSTS_PROTECTION, hstsProtectionRule.getData(formatter));
    }
    
    if (matrixParamProtectionRuleName != null)
    {
      data.put(MATRIX_PARAM_PROTECTION, matrixParamProtectionRuleName);
    }
    else if (matrixParamProtectionRule != null)
    {
      data.putChildViaFormat(MATRIX_PARAM_PROTECTION, matrixParamProtectionRule.getData(formatter));
    }
    
    if (methodProtectionRuleName != null)
    {
      data.put(METHOD_PROTECTION, methodProtectionRuleName);
    }
    else if (methodProtectionRule != null)
    {
      data.putChildViaFormat(METHOD_PROTECTION, methodProtectionRule.getData(formatter));
    }
    
    if (remoteIpProtectionRuleName != null)
    {
      data.put(REMOTE_IP_PROTECTION, remoteIpProtectionRuleName);
    }
    else if (remoteIpProtectionRule != null)
    {
      data.putChildViaFormat(REMOTE_IP_PROTECTION, remoteIpProtectionRule.getData(formatter));
    }
    
    if (pathTraversalProtectionName != null)
    {
      data.put(PATH_TRAVERSAL_PROTECTION, pathTraversalProtectionName);
    }
    else if (pathTraversalProtection != null)
    {
      data.putChildViaFormat(PATH_TRAVERSAL_PROTECTION, pathTraversalProtection.getData(formatter));
    }
    
    // Attack protections are written only by name, matching the constructor, which cannot read
    // them inline.
    if (sqlInjectionProtectionName != null)
    {
      data.put(SQL_INJECTION_PROTECTION, this.sqlInjectionProtectionName);
    }
    
    if (ssrfProtectionName != null)
    {
      data.put(SSRF_PROTECTION, ssrfProtectionName);
    }
    
    if (xssProtectionName != null)
    {
      data.put(XSS_PROTECTION, xssProtectionName);
    }
    
    if (osCommandInjectionProtectionName != null)
    {
      data.put(OS_COMMAND_INJECTION_PROTECTION, osCommandInjectionProtectionName);
    }
    
    if (codeInjectionProtectionName != null)
    {
      data.put(CODE_INJECTION_PROTECTION, codeInjectionProtectionName);
    }
    
    return data;
  }
}
