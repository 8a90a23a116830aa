/*
 * Field annotation for the JSON mapper. With time true it reads epoch milliseconds; with time
 * false it parses text with the value pattern. String fields are reformatted with value.
 */
package com.brinevia.util.json.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DateFormat {
	/**是否为时间戳支持毫秒*/
	public boolean time() default true;
	public String value() default "yyyy-MM-dd HH:mm:ss";

}
