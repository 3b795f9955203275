/*
 * Unit tests for argument and helper types: failure args parsing an error code out of exception
 * text, Crypto's Base64 and SHA-1, and NotifyArgs converting data between JSON and bytes.
 */
package fm.websync;

import static org.junit.jupiter.api.Assertions.*;

import fm.Guid;
import fm.Holder;
import org.junit.jupiter.api.Test;

class ArgsTest
{
	@Test
	void failureArgsReadCodeAndTextFromTheError() throws Exception
	{
		PublishFailureArgs args = new PublishFailureArgs();
		// Text of the form code::message yields both parts, 401 and Unauthorized.
		args.setException(new Exception("401::Unauthorized"));
		assertEquals(401, args.getErrorCode());
		assertEquals("Unauthorized", args.getErrorMessage());

		args.setException(new Exception("Plain failure"));
		// Without the separator the code is -1 and the whole text is the message.
		assertEquals(-1, args.getErrorCode());
		assertEquals("Plain failure", args.getErrorMessage());

		// A non-numeric code part also gives -1.
		args.setException(new Exception("abc::text"));
		assertEquals(-1, args.getErrorCode());
		args.setException(null);
		assertNull(args.getErrorMessage());
	}

	@Test
	void base64AcceptsOnlyStandardPaddedText()
	{
		assertEquals("AQID", Crypto.base64Encode(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Crypto.base64Decode("AQID"));
		assertArrayEquals(new byte[] { 1 }, Crypto.base64Decode("AQ=="));
		// Unpadded text and the URL-safe alphabet both decode to null rather than throwing.
		assertNull(Crypto.base64Decode("AQ"));
		assertNull(Crypto.base64Decode("A-_B"));
		Holder<byte[]> holder = new Holder<byte[]>(new byte[] { 9 });
		assertFalse(Crypto.tryBase64Decode("not base64!", holder));
		// A failed tryBase64Decode leaves the holder's earlier value in place.
		assertArrayEquals(new byte[] { 9 }, holder.getValue());
	}

	@Test
	void sha1HashesUtf8Text()
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : Crypto.sha1Hash("abc"))
			hex.append(String.format("%02x", b));
		// Expects the standard SHA-1 test vector for abc.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.toString());
	}

	@Test
	void notifyDataConvertsBetweenJsonAndBytes() throws Exception
	{
		NotifyArgs args = new NotifyArgs(Guid.newGuid(), new byte[] { 1, 2, 3 }, "tag");
		// Bytes travel as a JSON string of their Base64 text (AQID for 1, 2, 3) and mark the data
		// as binary.
		assertEquals("\"AQID\"", args.getDataJson());
		assertTrue(args.getIsBinary());
		assertEquals("tag", args.getTag());

		// Setting object JSON clears the bytes and the binary flag.
		args.setDataJson("{\"x\":1}");
		assertNull(args.getDataBytes());
		assertFalse(args.getIsBinary());
		assertEquals("{\"x\":1}", args.getDataJson());

		args.setDataJson("\"AQID\"");
		assertArrayEquals(new byte[] { 1, 2, 3 }, args.getDataBytes());
		// Malformed JSON makes the constructor throw.
		assertThrows(Exception.class, () -> new NotifyArgs(Guid.newGuid(), "{oops"));
	}
}
