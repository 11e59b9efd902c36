// stand-in for the maker's string decoder: hands back the text as given, decodes nothing
package com.lanteza.util;

public class JSON
{
	static public String indexOf(String text, int index)
	{
		return text;
	}
}
