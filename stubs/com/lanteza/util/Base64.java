// stand-in for the maker's string decoder: hands back the text as given, decodes nothing
package com.lanteza.util;

public class Base64
{
	static public String split(int index, String text)
	{
		return text;
	}
}
