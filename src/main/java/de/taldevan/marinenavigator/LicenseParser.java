/*
 * Reads an XML license document and fills a ChartSetInfo with the chart set name, an optional
 * activation URL and, when the document carries an encrypted token, an activation key. Each
 * constructor builds a namespace-aware pull parser over a character reader wrapping the stream.
 * readLicense then consumes that parser once, walking a fixed sequence of elements, and close
 * releases the reader. The token value is decrypted with an AES key looked up by the referenced
 * id, and its two plaintext lines give the key's id and secret. Parse, I/O and crypto failures are
 * logged, and whatever was filled so far is returned.
 */
package de.taldevan.marinenavigator;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LicenseParser
{
	private static final String TAG = LicenseParser.class.getName();
	private XmlPullParser parser;
	private SimpleDateFormat dateFormat;
	private BufferedReader reader;
	
	public LicenseParser(File file)
	{
		// Locale.US keeps the numeric month/day/year pattern independent of the device locale.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		try
		{
			// If the file is missing, parser stays null, so readLicense fails with a
			// NullPointerException; that is caught as a RuntimeException and an empty ChartSetInfo
			// is returned.
			initParser(new FileInputStream(file));
		}
		catch (FileNotFoundException e)
		{
			Log.w(TAG, e);
		}
	}
	
	public LicenseParser(InputStream in)
	{
		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		
		initParser(in);
	}
	
	private void initParser(InputStream in)
	{
		try
		{
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			parser = xmlPullParserFactory.newPullParser();
			final Reader inputStreamReader = new EncodingDetectingReader(in, null); 
			// The buffered reader is kept in a field only so close() can release the underlying
			// stream.
			reader = new BufferedReader(inputStreamReader);
			parser.setInput(reader);
		}
		catch (XmlPullParserException e)
		{
			Log.w(TAG, e);
		}
	}
	
	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Cannot close resources");
		}
		
		// Clearing the field turns a second close() into a no-op.
		reader = null;
	}
	
	public ChartSetInfo readLicense()
	{
		ChartSetInfo info = new ChartSetInfo();

		try
		{
			// Read and check Root Start Tag 
			parser.require(XmlPullParser.START_DOCUMENT, null, null);
			// nextTag skips whitespace but throws on any other text, so the elements must appear
			// in exactly the order required below.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "hdx");

			// Read and check Metadata Start Tag 
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "metadata");					
			
			// Read and check Time Start Tag 
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "time");
			
			// Read Value
			String str = parser.nextText().trim();
			
			// Parse Expire Time
			long expires = 0;
			
			// Parsing expire date
			try {expires = dateFormat.parse(str).getTime();}
			catch (ParseException e)
			{
				// Just log information, but don't stop here
				Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", str, parser.getLineNumber(), parser.getColumnNumber()));
			}

			// Discard until description starts
			parser.nextTag();
			// After nextText the parser sits on the time end tag, so the first nextTag reaches the
			// metadata end tag and the second reaches description, a sibling of metadata.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "description");
			
			parser.nextText();
			
			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "eula");
			parser.nextText(); // EULA
			
			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "contact");
			info.chartSetName = parser.nextText().trim();
			
			parser.nextTag(); 
			// activationUrl is optional; a malformed URL throws MalformedURLException, an
			// IOException, so info is returned with only chartSetName set.
			if (parser.getName().equals("activationUrl"))
			{
				info.activationUrl = new URL(parser.nextText().trim());
				parser.nextTag(); 
			}
			
			parser.require(XmlPullParser.START_TAG, null, "token");
			// If the next tag is the token end tag, the token is empty and info is returned
			// without an activation key.
			parser.nextTag(); 
			if (parser.getName().equals("token"))
				return info;
			
			parser.require(XmlPullParser.START_TAG, null, "provider");
			ChartSetInfo.ActivationKey activationKey = new ChartSetInfo.ActivationKey();
			parser.nextText(); // Provider

			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "keyReference");
			// A malformed id makes UUID.fromString throw IllegalArgumentException, which ends
			// parsing through the RuntimeException handler.
			UUID keyStoreId = UUID.fromString(parser.nextText().trim());

			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "initialVector");
			IvParameterSpec ivSpec = new IvParameterSpec(NavigatorUtils.hexStringToBytes(parser.nextText().trim()));
			
			parser.nextTag(); 
			parser.require(XmlPullParser.START_TAG, null, "tokenValue");
			byte[] token = null;
			
			// Convert to byte array
			try {token = Base64.decode(parser.nextText().trim(), Base64.DEFAULT);}
			catch (IllegalArgumentException e)
			{
				Log.w(TAG, "invalid token value - IllegalArgumentException");
				token = null;
			}

			if (keyStoreId == null)
				return info;
			
			// An id with no entry in the key store leaves info without activation.
			SecretKeySpec key = AesKeyStore.lookupKey(keyStoreId);
			if (key == null)
				return info;

			// Decrypt
			try
			{
				// CBC mode needs the IV read from initialVector; a wrong key usually surfaces here
				// as a padding error.
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
				token = cipher.doFinal(token);
			}
			catch (Exception e)
			{
				token = null;
				Log.e(TAG, "invalid token value - decrypt exception", e);
			}
				
			if (token == null)
				return info;
			
			// Get the token 
			BufferedReader tokenReader = new BufferedReader(
	                new InputStreamReader(
	                new ByteArrayInputStream(token)));
			
			
			// The plaintext must be an id line followed by a hex key line; a missing line gives
			// null to fromString, and that failure is caught as a RuntimeException.
			activationKey.uuid = UUID.fromString(tokenReader.readLine());
			activationKey.secretKey = new SecretKeySpec(NavigatorUtils.hexStringToBytes(tokenReader.readLine()), "AES");
			tokenReader.close();
			// activation is assigned only after both lines have parsed.
			info.activation = activationKey;
		}
		catch (XmlPullParserException e)
		{
			Log.w(TAG, e);
		}
		catch (IOException e)
		{
			Log.w(TAG, e);	
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, e);
		}
		
		// The result is never null, even when nothing could be read.
		return info;
	}
	
}
