/*
 * Static helpers for class hierarchy and list checks, literal string replacement, number rounding
 * and truncation, version comparison, hex and MD5 encoding, map inversion, option lookup, and a
 * reversible byte scrambler. The only shared state is the hex digit table. encrypt chains
 * dynamicRot with toHex, and decrypt reverses it with fromHex and dynamicRot.
 */
package de.bramezo.util;

import de.bramezo.log.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Utilities
{
	protected Utilities()
	{
	}

	/**
   * This method checks if classSuper is a super class of classSub
   * @param classSuper <p>the super class</p>
   * @param classSub <p>the class that could be a subclass of the super class</p>
   * @return <p>true if classSuper is a super class of classSub</p>
   */
  public static boolean isSubclassOf(Class classSuper, Class classSub)
  {
    // The walk starts from classSub itself, so equal classes count; only the superclass chain is
    // followed, so implemented interfaces never match.
    boolean isSubClass = false;
    Class clazz = classSub;
    while(clazz != null)
    {
      if(clazz == classSuper)
      {
        isSubClass = true;
        break;
      }
      clazz = clazz.getSuperclass();
    }
    return isSubClass;
  }

  /**
   * Returns the difference of two lists but does not change <b>list1</b>.
   * Different to {@link List#removeAll(java.util.Collection)} because
   * this method returns new instance of List with removed objects.
   * @param <E> the element type
   * @param list1 a set of objects
   * @param list2 another set of objects
   * @return the list of objects that are deleted from list1 by its
   *         intersection with list2
   */
  public static <E> List<E> diff(List<E> list1, List<E> list2)
  {
    // The copy keeps list1 untouched; removeAll drops every element equal to one in list2,
    // duplicates included.
    List<E> leftList = new ArrayList<E>(list1);
    leftList.removeAll(list2);
    return leftList;
  }
  
  public static String replace(String source, String findStr, String replaceStr)
  {
  	int i = source.indexOf(findStr);
  	if(i < 0)
  	{
  		return source;
  	}
  	StringBuffer ret = new StringBuffer();
  	// Replacement is literal, non-overlapping and left to right: replacing "aa" with "b" in "aaa"
  	// gives "ba".
  	while(i >= 0)
  	{
	  	ret.append(source.substring(0, i));
	  	ret.append(replaceStr);
	    source = source.substring(i+findStr.length());
	    i = source.indexOf(findStr);
  	}
    ret.append(source);
  	return ret.toString();
  }

  public static String md5(byte[] text)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] b = digest.digest(text);
      return toHex(b);
    }
    catch (NoSuchAlgorithmException ex)
    {
      ex.printStackTrace();
    }
    return null;
  }

  public static String truncate(String toTruncate, char separator, int decimalPlaces)
  {
	  int l = toTruncate.lastIndexOf(separator);
	  // Cuts without rounding to at most decimalPlaces characters after the last separator, so
	  // "3.14159" with 2 gives "3.14"; strings without the separator or with fewer places come
	  // back unchanged.
	  if(l >= 0 && l + decimalPlaces + 1 <= toTruncate.length()) 
	  {
		  toTruncate = toTruncate.substring(0, l+decimalPlaces+1);
	  }
	  return toTruncate;
  }
  
  /**
   * Rounds a double number to the given number of decimal places and 
   * converts the number to a String. It is  possible to define the char 
   * that will be used as a decimal separator.
   * @param valueIn The double number that will be rounded and converted to a String.
   * @param decimalSeparator The character used as a decimal separator.
   * @param decimalPlaces The number of decimal places.
   * @return The converted String.
   */
  public static String round(double valueIn, char decimalSeparator, int decimalPlaces)
  {
    if (valueIn == 0)
    {
      return "0";
    }
    
    // rounding
    int factor = 1;
    for (int i=0; i<decimalPlaces; i++)
    {
      factor *= 10;
    }
    // The value is scaled to an integer count of the smallest place, so 1.2 with 2 places becomes
    // 120.
    int value = (int)Math.round(valueIn * factor);
    
    // convert value to String
    String result = Integer.toString(value);
    
    int length = result.length();
    int intLen = length - decimalPlaces;
    String integer;
    String decimal;
    // Missing integer digits become a zero, and a negative value keeps its sign in the integer
    // part: -0.05 with 2 places gives "-5", then integer "-0" and decimal "5".
    if (value >= 0 && (intLen) <= 0)
    {
      integer = "0";
      intLen = 0;
      decimal = result.substring(intLen, length);
    }
    else if (value < 0 && (intLen) <= 1)
    {
      integer = "-0";
      intLen = 1;
      decimal = result.substring(intLen, length);
    }
    else
    {
      integer = result.substring(0, intLen);
      decimal = result.substring(intLen, length);
    }
    
    int declen = decimal.length();
    // Trailing zeros are dropped, so "120" yields "1.2"; if no decimals remain, only the integer
    // part is returned.
    for (int i=declen; i>0; i--)
    {
      if (decimal.charAt(i-1) == '0')
      {
        declen--;
      }
      else
      {
        break;
      }
    }
    if (declen > 0)
    {
      result = integer + decimalSeparator;

      // This restores leading decimal zeros lost in the integer string: the "5" from -0.05 becomes
      // "05", giving "-0,05" with a comma separator.
      int decdiff = decimalPlaces-decimal.length();
      for (int i=decdiff; i>0; i--)
      {
        result += '0';
      }
      
      result += decimal.substring(0, declen);
    }
    else
    {
      result = integer;
    }
    return result;
  }
  
  public static int compareVersions(String v0, String v1)
  {
  	int ret = 0;
  	if(v0 == null || v0.isEmpty())
  	{
  		v0 = "0";
  	}

  	if(v1 == null || v1.isEmpty())
  	{
  		v1 = "0";
  	}
  	// Segments are parsed as integers and compared left to right, with the shorter version padded
  	// by zeros, so "1.2" equals "1.2.0"; a non-numeric segment makes parseInt throw.
  	String[] s0 = v0.split("\\.");
  	String[] s1 = v1.split("\\.");

  	int l = s0.length > s1.length ? s0.length : s1.length;

  	int[] n0 = new int[l];
  	int[] n1 = new int[l];
  	for(int i = 0; i < s0.length; i++)
  	{
  		n0[i] = Integer.parseInt(s0[i]);
  	}
  	for(int i = 0; i < s1.length; i++)
  	{
  		n1[i] = Integer.parseInt(s1[i]);
  	}
  	for(int i = 0; i < l; i++)
  	{
  		// The result is 1 when v0 is lower and -1 when it is higher, so "1.9" against "1.10"
  		// returns 1.
  		if(n0[i] < n1[i])
  		{
  			ret = 1;
  			break;
  		}
  		else if(n0[i] > n1[i])
  		{
  			ret = -1;
  			break;
  		}
  	}
  	return ret;
  }

  private static char[] hexa = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public static String toHex(byte[] bytes)
  {
    StringBuffer ret = new StringBuffer();
    for(int i = 0; i < bytes.length; i++)
    {
      byte b = bytes[i];
      // Masking before the unsigned shift keeps negative bytes in the range 0 to 15, so byte 0xA5
      // gives "a5".
      int bh = (b & 0xf0) >>> 4;
      int bl = b & 0x0f;
      ret.append(hexa[bh]);
      ret.append(hexa[bl]);
    }
    return ret.toString();
  }
  
  public static byte[] fromHex(String digits)
  {
  	// Reads character pairs; an odd trailing character is ignored.
  	byte[] bytes = new byte[digits.length() / 2];
  	for(int i = 0; i < bytes.length; i++)
  	{
  		char bh = digits.charAt(i * 2);
  		char bl = digits.charAt((i * 2) + 1);
  		byte b = (byte)(convertHexDigit(bh) << 4);
  		b += convertHexDigit(bl);
  		bytes[i] = b;
  	}
  	return bytes;
  }
  
  private static byte convertHexDigit( char c )
  {
  	byte b = 0;
  	switch(c)
  	{
  		case '0':
  			b = 0;
  			break;
  		case '1':
  			b = 1;
  			break;
  		case '2':
  			b = 2;
  			break;
  		case '3':
  			b = 3;
  			break;
  		case '4':
  			b = 4;
  			break;
  		case '5':
  			b = 5;
  			break;
  		case '6':
  			b = 6;
  			break;
  		case '7':
  			b = 7;
  			break;
  		case '8':
  			b = 8;
  			break;
  		case '9':
  			b = 9;
  			break;
  		case 'a':
  			b = 10;
  			break;
  		case 'b':
  			b = 11;
  			break;
  		case 'c':
  			b = 12;
  			break;
  		case 'd':
  			b = 13;
  			break;
  		case 'e':
  			b = 14;
  			break;
  		case 'f':
  			b = 15;
  			break;

  		// Only lower-case digits are recognized; anything else, including upper case, maps to 0.
  		default:
  			break;
  	}
  	return b;
  }

  public static void swap(Map map)
  {
  	// A separate map is filled so the source is not changed while its key set is iterated;
  	// duplicate values collapse, keeping the key iterated last.
  	HashMap temp = new HashMap();
  	for(Object key : map.keySet())
  	{
  		temp.put(map.get(key), key);
  	}
  	map.clear();
  	map.putAll(temp);
  }
  
  public static byte[] dynamicRot(byte[] bytes, boolean encrypt)
  {
  	byte[] ret = new byte[bytes.length];
  	// Each output byte is the input byte shifted by a multiple of 7 chained to the previous
  	// ciphertext byte; the first byte is shifted by length times 7, and an empty array makes
  	// bytes[0] throw.
  	int diff = encrypt ? 7 : -7;
  	int b = bytes[0];
  	ret[0] = (byte) (b + (bytes.length * diff));
  	for(int i = 1; i < bytes.length; i++)
  	{
  		// Encryption chains on the byte just produced and decryption on the incoming byte, so both
  		// use the same ciphertext value and the shifts cancel modulo 256.
  		if(encrypt)
  		{
  			b = ret[i-1];
  		}
  		else
  		{
  			b = bytes[i-1];
  		}
  		b = b + (7*i);
  		b *= diff;
  		b = bytes[i] + b;
  		ret[i] = (byte) b;
  	}
  	return ret;
  }
  
  public static String toUnixPath(String path){
		// The regex matches a single backslash, so every backslash becomes a slash.
		return path.replaceAll("\\\\", "/");
  }
  
	public static String getArgument(String[] args, String option) {
		String arg = null;
		int index = getArgumentIndex(args, option);
		// Returns the element after the first exact match; when the option is last, a message is
		// logged and null is returned.
		if (index >= 0) {
			if (index + 1 < args.length) {
				arg = getArgumentAt(args, index + 1);
			} else {
				Log.getRootLogger().log(
						31L,
						"You must specify a Parameter to Option '" + option + "'");
			}
		}
		return arg;
	}
	
	public static String getArgumentAt(String[] args, int index) {
		return args[index];
	}
	
	public static int getArgumentIndex(String[] args, String option) {
		int ret = -1;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals(option)) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}
	
  public static boolean equals(Object test1, Object test2) {
    // Null-safe equality: two nulls are equal, and a single null defers to the other object's
    // equals.
    if (test1 != null) {
      return test1.equals(test2);
    } else if (test2 != null) {
      return test2.equals(test1);
    } else if (test1 == null && test2 == null) {
      return true;
    }
    return false;
  }
  
  public static int indexOf(Object[] list, Object search) {
    int ret = -1;
    for (int i = 0; i < list.length; i++) {
      if(equals(search, list[i])) {
        ret = i;
        break;
      }
    }
    return ret;
  }

	public static void filterDeleted(List<? extends IDeleteable> items)
	{
		// Iterating backwards keeps the indices of unvisited items stable while removing.
		for (int i = items.size() - 1; i >= 0; i--) {
			IDeleteable item = items.get(i);
			if (item.isDeleted())
			{
				items.remove(i);
			}
		}
	}

	public static String encrypt(String s){
    // The first two hex characters of a random int are prepended, so the same input encrypts
    // differently each time; the bytes then go through 100 dynamicRot rounds, are hex-encoded and
    // wrapped in square brackets.
    String x = Integer.toHexString(new Random().nextInt());
    String s2 = x.substring(0, 2) + s;
    try{
    	byte[] b = s2.getBytes("UTF-8");
    	for(int i = 0; i < 100; i++)
    	{
    		b = dynamicRot(b, true);
    	}
    	s2 = Utilities.toHex(b);
    	s2 = "[" + s2 + "]";
    	
    }catch(UnsupportedEncodingException e){
    	e.printStackTrace();
    }
    return s2;
  }
  
  public static String decrypt(String s){
  	// Only bracketed input is decoded and other strings are returned unchanged. The last character
  	// is dropped as the closing bracket, 100 reverse rounds run, and the two-character random
  	// prefix is removed.
  	if(s.startsWith("[")){
  		s = s.substring(1, s.length() - 1);
  		byte[] b = Utilities.fromHex(s);
  		for(int i = 0; i < 100; i++)
  		{
  			b = dynamicRot(b, false);
  		}
  		try{
  			s = new String(b, "UTF-8");
  			s = s.substring(2);
  		}catch(UnsupportedEncodingException e){
  				e.printStackTrace();
  		}
  	}
  	return s;
  }
}
