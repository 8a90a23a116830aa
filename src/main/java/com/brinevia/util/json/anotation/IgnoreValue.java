/*
 * Field annotation that makes the JSON mapper skip a field. The mapper only checks whether it is
 * present, so value is never read.
 */
package com.brinevia.util.json.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 忽略字段
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface IgnoreValue
{
	public boolean value() default true;
}
