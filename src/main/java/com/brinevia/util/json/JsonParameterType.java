/*
 * Builds a ParameterizedType from one argument class and a raw class, with no owner type, so a
 * generic list type can be described without a declared field.
 */
package com.brinevia.util.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonParameterType implements ParameterizedType
{
	Class<?> raw;
	Class<?> arguments;
	public JsonParameterType(Class<?> type, Class<?> raw){
		this.raw = raw;
		arguments = type;
	}
	@Override
	public Type[] getActualTypeArguments()
	{
		return new Type[] {arguments};
	}

	@Override
	public Type getOwnerType()
	{
		return null;
	}

	@Override
	public Type getRawType()
	{
		return raw;
	}
}
