/*
 * Jackson naming strategy that renames only fields, passing each default name through
 * ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.
 */
package com.zoho.waf.util.json;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.zoho.waf.util.ConverterUtil;

/**
 * Converts lowerCamel field names to lower_case_underscore.
 */
public class ClassFieldNamingStrategy extends PropertyNamingStrategy {

  /**
   * Getter, setter and constructor-parameter names fall through to PropertyNamingStrategy, which
   * leaves them unchanged.
   */
  @Override
  public String nameForField(MapperConfig<?> config, AnnotatedField field, String defaultName) {
    return ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.convert(defaultName);
  }

}
