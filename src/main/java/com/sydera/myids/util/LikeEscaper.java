/*
 * Static string helpers for building quoted query text. They convert between arrays and lists,
 * double single quotes, normalize numeric strings, and strip separator or non-phone characters
 * using the regex classes below. The escape and strip helpers return null for null input, while
 * toList and toArray return an empty list or array.
 */
package com.sydera.myids.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LikeEscaper
{
	/**
	 * Keeps plus, digits, space, hyphen and parentheses, so stripNonPhoneChars drops every other
	 * character, including quotes.
	 */
	private static final String NON_PHONE_PATTERN = "[^+0-9 \\-()]";
	private static final String SEMI_SPACE_PATTERN = "[; ]";
	private static final String SEMI_PATTERN = "[;]";
	private static final String SEMI_SPACE_COMMA_PATTERN = "[; ,]";
	private static final String SEMI_COMMA_PATTERN = "[;,]";

	public static List<String> toList( String[] groups )
	{
		List<String> result = new ArrayList<String>();
		if( groups != null )
		{
			// The copy into a new ArrayList makes the result resizable, unlike the fixed-size view
			// from Arrays.asList.
			result = new ArrayList<String>( Arrays.asList( groups ) );
		}
		return result;
	}
	
	public static String[] toArray( List<String> list )
	{
		// The zero-length array tells toArray to allocate a String array of the right size.
		String[] result = new String[0];
		if( list != null )
		{
			result = list.toArray( result );
		}
		return result;
	}
	
	public static String escapeQuotes( String input )
	{
		if( input != null )
		{			
			// Doubling a single quote is the SQL string-literal escape, so O'Neil becomes O''Neil.
			input = input.replaceAll( "'", "''" );
		}		
		return input;
	}
	
	public static String stringify( String input )
	{
		if( input != null )
		{
			// The output is the decimal form of the long that TypeUtils.parseLong returns, not the
			// original text.
			long value = TypeUtils.parseLong( input );
			input = "" + value;
		}		
		return input;
	}

	public String identity( String input )
	{
		return input;
	}

	public static String stripSemicolonsAndCommas( String input )
	{
		if( input != null )
		{
			// Separators are removed before quotes are escaped, so a;b,'c becomes ab''c.
			input = escapeQuotes( input.replaceAll( SEMI_COMMA_PATTERN, "" ) );
		}
		return input;
	}

	public static String stripSemicolonsAndSpaces( String input )
	{
		if( input != null )
		{
			input = escapeQuotes( input.replaceAll( SEMI_SPACE_PATTERN, "" ) );
		}
		return input;
	}

	public static String stripSemicolons( String input )
	{
		if( input != null )
		{
			input = escapeQuotes( input.replaceAll( SEMI_PATTERN, "" ) );
		}
		return input;
	}

	public static String stripNonPhoneChars( String input )
	{
		if( input != null )
		{
			input = input.replaceAll( NON_PHONE_PATTERN, "" );
		}
		return input;
	}

	public static String stripSeparators( String input )
	{
		if( input != null )
		{
			// Unlike the other strip helpers, this one does no quote escaping, so a single quote
			// survives unchanged.
			input = input.replaceAll( SEMI_SPACE_COMMA_PATTERN, "" );
		}
		return input;
	}
}
