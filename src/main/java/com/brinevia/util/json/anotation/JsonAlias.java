/*
 * Lists alternative JSON keys for a field. The mapper uses the first one found in the object, and
 * otherwise the field name.
 */
package com.brinevia.util.json.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * json映射表，用于字段别名
 * 
 * @see com.brinevia.util.json.anotation.Extends
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonAlias
{
	public String[] name();
}
