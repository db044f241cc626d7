/*
 * Wraps one file path and keeps its contents encrypted: the save methods encrypt text or bytes
 * with a SecureUtility built from the constructor's key before writing, and the read methods
 * decrypt what they load. The class also answers existence, delete and last-modified queries. Each
 * call builds a fresh File from the stored path, so only the path and the SecureUtility are held
 * between calls. Read failures are handed to CaughtExceptionManager and end in a null result,
 * while save failures are reported and passed on. Message strings for the null-path and
 * missing-file errors are built at run time from a static byte table by decode.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * A wrapper class for file read and write operations using SecureUtility
 * along with file delete operations
 */
public class SecuredFile implements IFile {
	
	/**
	 * Fixed for the life of the object and never null, because the constructor rejects null before
	 * storing it.
	 */
	private final String path;

	/**
	 * Built once per instance from the constructor's key, and shared by every read and save on
	 * this file.
	 */
	private SecureUtility secureUtility = null;

	/**
	 * Creates a secured file for the given path, encrypting with the given key.
	 * @param filePath path of the file
	 * @param encryptKey key handed to SecureUtility
	 * @throws NullPointerException if filePath is null
	 */
	public SecuredFile(String filePath, String encryptKey) throws NullPointerException {
		// Only the path is checked here; the key goes to SecureUtility unchecked.
		if (filePath == null){
			throw new NullPointerException(decode(encoded[89], (short) -encoded[142], encoded[14]));
		}
		this.path = filePath;
		// Data saved through one instance can be read back through another only if that
		// SecureUtility is built from the same key.
		secureUtility = new SecureUtility(encryptKey);
	}

	/**
	 * Returns the path exactly as given to the constructor, without resolving or normalising it.
	 */
	@Override
	public String filePath() {
		return this.path;
	}

	/**
	 * Loads the whole file as characters in the platform default charset, then decrypts the text;
	 * any IOException, including a missing file, is reported and ends in null, while a decryption
	 * failure is thrown as SecureUtilityException.
	 */
	@Override
	public String read() throws SecureUtilityException {
		byte flag = encoded[65];
		decode(flag, (short) (flag | 0x86), encoded[41]);
		// The file length is read before opening, so it only sizes the buffer; the loop below
		// still reads until end of stream.
		File file = new File(this.path);
		// at least one slot, so an empty file still reaches end of stream
	    char[] buffer = new char[Math.max(1, (int) file.length())];
	    try {
	    	FileInputStream is = new FileInputStream(file);
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        Writer writer = new StringWriter();
	        int n = 0;
	    	// Each pass appends only the n characters just read, so a final short read adds no
	    	// stale characters from the previous pass.
	    	while ((n = reader.read(buffer)) != -1) {
	    	    writer.write(buffer, 0, n);
	    	}
	        reader.close();
            is.close();
            // Decryption runs only after both streams are closed, so a decryption failure leaves
            // no open handle behind.
            String result = secureUtility.decrypt(writer.toString());
            decode(flag, (short) (flag | 0x1a2), encoded[45]);
            return result;
        } catch (IOException e) {
        	// The handler is told about the failure, and the method still returns normally with
        	// null.
        	CaughtExceptionManager.handleException(e);
        	decode(encoded[65], (short) (offsetBase - 2), encoded[232]);
        	e.getMessage();
        }
		return null;
	}

	/**
	 * Reads the raw file into an array sized from the file length and returns the decrypted bytes;
	 * a missing file throws FileNotFoundException from the stream constructor, which sits outside
	 * the try, and other IOExceptions end in null.
	 */
	@Override
	public byte[] readBytes() throws FileNotFoundException {
		decode(encoded[65], (short) 114, encoded[5]);
		File file = new File(this.path);
		// The long length is cast to int, so the array holds the whole file only while its size
		// fits in an int.
		int fileLength = (int) file.length();
		byte[] bytes = new byte[fileLength];
	    byte[] buffer = new byte[fileLength];
	    FileInputStream is = new FileInputStream(file);

	    try {
			// The first read fills the result array directly; later reads go through the scratch
			// buffer and are copied in place.
			int readCount = is.read(bytes, 0, fileLength);
			int remaining = fileLength - readCount;
			// For a ten byte file whose first read returns 6, remaining is 4, the next read goes
			// into buffer and is copied to index 6. An empty file gives a first read of zero
			// bytes, so the loop is skipped and an empty array is decrypted.
			while (readCount > 0 && remaining > 0) {
				readCount = is.read(buffer, 0, remaining);
				// fileLength - remaining is the count of bytes already stored, which is the offset
				// for the next chunk.
				System.arraycopy(buffer, 0, bytes, fileLength - remaining, readCount);
				remaining -= readCount;
			}
	        is.close();
	        return secureUtility.decrypt(bytes);
	    } catch (IOException e) {
	    	CaughtExceptionManager.handleException(e);
	    	byte flag = encoded[65];
	    	decode(flag, (short) (flag | 0x148), encoded[77]);
	    	e.getMessage();
	    }
	    return null;
	}

	/**
	 * Encrypts the string and prints the result, replacing any earlier contents of the file.
	 */
	@Override
	public void save(String data) throws IOException {
		byte flag = encoded[9];
		decode(flag, (short) (flag | 0x97), (byte) -encoded[114]);
		File file = new File(this.path);
		PrintStream printStream = null;
		try {
			decode(flag, (short) (flag | 0x181), (byte) -encoded[115]);
			// FileOutputStream truncates an existing file, so earlier contents are gone from this
			// point even if encryption or printing then fails.
			printStream = new PrintStream(new FileOutputStream(file));
			printStream.print(secureUtility.encrypt(data));
			// PrintStream keeps a write error to itself until asked.
			if (printStream.checkError()) {
				// This IOException is not a FileNotFoundException, so it skips the catch below and
				// reaches the caller after finally closes the stream.
				throw new IOException(this.path);
			}
		} catch (FileNotFoundException e) {
			// An unopenable file is reported, and passed on to the caller, since nothing is written.
			CaughtExceptionManager.handleException(e);
			decode(flag, flag, flag);
			e.getMessage();
			throw e;
        } finally {
        	if(printStream != null) {
        		// The null check covers a failed open, where no PrintStream was created.
        		printStream.close();
        	}
        }
	}

	/**
	 * Encrypts length bytes of data starting at offset and writes the full encrypted result,
	 * replacing any earlier contents of the file.
	 */
	@Override
	public void save(byte[] data, int offset, int length) throws IOException {
		byte flag = encoded[9];
		decode(flag, encoded[33], encoded[5]);
		File file = new File(this.path);
		FileOutputStream outputStream = null;
		try {
			decode(flag, (short) (flag | 0x181), (byte) -encoded[115]);
			// Opening truncates the file before encryption runs, so an encryption failure leaves
			// the file empty.
			outputStream = new FileOutputStream(file);
			// Arrays.copyOfRange throws on a negative or too large offset and on a negative
			// length, and pads with zeros when offset + length runs past the end of data. For
			// example, offset 2 and length 3 encrypt data[2] to data[4].
			byte[] encryptedBytes = secureUtility.encrypt(Arrays.copyOfRange(data, offset, offset + length));
			// The encrypted length can differ from length, so the write uses the encrypted array's
			// own size.
			outputStream.write(encryptedBytes, 0, encryptedBytes.length);
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decode(flag, flag, flag);
			e.getMessage();
			throw e;
        } finally {
        	if(outputStream != null) {
        		// Closing in finally also runs when write throws; a close failure is thrown to the
        		// caller as well.
        		outputStream.close();
        	}
        }
	}
	
	/**
	 * Deletes the file at the path, with both the missing and undeletable cases thrown as
	 * IOException, the missing case with a message built by decode.
	 */
	@Override
	public void deleteFile() throws IOException {
		byte flag = encoded[232];
		short mark = (short) (flag | 0xf0);
		decode(flag, mark, (byte) (mark & 0x1d));
		File file = new File(this.path);
		// A missing file, or one that cannot be deleted, raises IOException.
		if (!file.exists()) {
			decode(encoded[232], (short) 204, encoded[9]);
			throw new IOException(decode((byte) (encoded[25] - 1), (short) 372, (byte) (encoded[55] - 1)));
		}
		decode(encoded[232], (short) 277, (byte) -encoded[115]);
		// File.delete returns false rather than throwing, so the boolean is turned into an
		// exception carrying the path.
		if (!file.delete()) {
			throw new IOException(this.path);
		}
	}

	/**
	 * Checks the path afresh on every call, so the answer can change between calls.
	 */
	@Override
	public boolean exists() {
		decode(encoded[25], (short) 311, (byte) 33);
		return new File(this.path).exists();
	}
	
	@Override
	public long lastModified() {
		try {
			// File.lastModified itself returns 0 for a missing file, so 0 from this method means
			// missing, unreadable or failed alike.
			return new File(this.path).lastModified();
		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
		}
		// Reached only after an exception, such as a SecurityException, has been reported.
		return 0;
	}

	// table the encoded strings are read from
	private static final byte[] encoded;

	/**
	 * Set to 170 in the static block; read combines it with a small subtraction to form a decode
	 * offset.
	 */
	private static int offsetBase;

	// counters that pick between equivalent branches
	private static int flowCounter = 0;

	private static int flowCounterAlt = 1;

	// Rebuilds a string from the encoded table, each character adding the next table entry minus 9
	private static String decode(short start, short offset, byte size) {
		// Table reading starts four entries past the offset argument.
		int i = offset + 4;
		// The first character comes from start alone, without reading the table.
		int y = 115 - start;
		int z = -1;
		// The result holds 52 - size characters, so size must stay below 52; at 52 the array is
		// empty and the first store throws, and above 52 the array size is negative.
		int n = 52 - size;
		byte[] c = new byte[n];
		n--;
		do {
			z++;
			// Each value is cut to a byte here, and the String constructor below turns it into a
			// char of 0 to 255.
			c[z] = (byte) y;
			if (z == n) {
				// Returns once the last slot is filled, so a size of 49 gives three characters:
				// one from start and two from two successive table entries. intern makes equal
				// results share one String instance.
				return new String(c, 0).intern();
			}
			int m = y;
			// Each later character is the previous value plus the next table entry minus 9, so the
			// entries are differences, and i moves forward by one per character.
			byte delta = encoded[i];
			int next = flowCounter + 77;
			flowCounterAlt = next % 128;
			// Both branches make the same step, so the counters never change the decoded text.
			if (next % 2 == 0) {
				y = m + delta - 9;
				i++;
			} else {
				y = m + delta - 9;
				i++;
			}
		} while (true);
	}

	static {
		// Entries are signed bytes, and the callers negate some of them or take them as start,
		// offset or size arguments.
		byte[] bytes = {
				(byte) 105, // 0
				(byte) 87, // 1
				(byte) -123, // 2
				(byte) 62, // 3
				(byte) -9, // 4
				(byte) 30, // 5
				(byte) -8, // 6
				(byte) -52, // 7
				(byte) 10, // 8
				(byte) 0, // 9
				(byte) 22, // 10
				(byte) -4, // 11
				(byte) 78, // 12
				(byte) 22, // 13
				(byte) 9, // 14
				(byte) 6, // 15
				(byte) 12, // 16
				(byte) -73, // 17
				(byte) 75, // 18
				(byte) 32, // 19
				(byte) -80, // 20
				(byte) 92, // 21
				(byte) -9, // 22
				(byte) 30, // 23
				(byte) -4, // 24
				(byte) 14, // 25
				(byte) 2, // 26
				(byte) -62, // 27
				(byte) 77, // 28
				(byte) 6, // 29
				(byte) 28, // 30
				(byte) -10, // 31
				(byte) -56, // 32
				(byte) 93, // 33
				(byte) 4, // 34
				(byte) -70, // 35
				(byte) 79, // 36
				(byte) 12, // 37
				(byte) 12, // 38
				(byte) 2, // 39
				(byte) -60, // 40
				(byte) 35, // 41
				(byte) -12, // 42
				(byte) 87, // 43
				(byte) -74, // 44
				(byte) 23, // 45
				(byte) -5, // 46
				(byte) 78, // 47
				(byte) 22, // 48
				(byte) 9, // 49
				(byte) 6, // 50
				(byte) 12, // 51
				(byte) -47, // 52
				(byte) -12, // 53
				(byte) 87, // 54
				(byte) 39, // 55
				(byte) 22, // 56
				(byte) -62, // 57
				(byte) 86, // 58
				(byte) -75, // 59
				(byte) 82, // 60
				(byte) 14, // 61
				(byte) 4, // 62
				(byte) 20, // 63
				(byte) -2, // 64
				(byte) 1, // 65
				(byte) 20, // 66
				(byte) 6, // 67
				(byte) 26, // 68
				(byte) -12, // 69
				(byte) -60, // 70
				(byte) 60, // 71
				(byte) 27, // 72
				(byte) 7, // 73
				(byte) 27, // 74
				(byte) 6, // 75
				(byte) -4, // 76
				(byte) 8, // 77
				(byte) -21, // 78
				(byte) 44, // 79
				(byte) 12, // 80
				(byte) 2, // 81
				(byte) -60, // 82
				(byte) 96, // 83
				(byte) -5, // 84
				(byte) 20, // 85
				(byte) -3, // 86
				(byte) -63, // 87
				(byte) 55, // 88
				(byte) 48, // 89
				(byte) 0, // 90
				(byte) 9, // 91
				(byte) -67, // 92
				(byte) 89, // 93
				(byte) -6, // 94
				(byte) 28, // 95
				(byte) -3, // 96
				(byte) -9, // 97
				(byte) 30, // 98
				(byte) -8, // 99
				(byte) -52, // 100
				(byte) 67, // 101
				(byte) -45, // 102
				(byte) 70, // 103
				(byte) -52, // 104
				(byte) 70, // 105
				(byte) -55, // 106
				(byte) 0, // 107
				(byte) 22, // 108
				(byte) -4, // 109
				(byte) 47, // 110
				(byte) 44, // 111
				(byte) 12, // 112
				(byte) 2, // 113
				(byte) -34, // 114
				(byte) -17, // 115
				(byte) 14, // 116
				(byte) 87, // 117
				(byte) -4, // 118
				(byte) 5, // 119
				(byte) 12, // 120
				(byte) -25, // 121
				(byte) 64, // 122
				(byte) 4, // 123
				(byte) -6, // 124
				(byte) 23, // 125
				(byte) -66, // 126
				(byte) 10, // 127
				(byte) 0, // 128
				(byte) 22, // 129
				(byte) -4, // 130
				(byte) 47, // 131
				(byte) 44, // 132
				(byte) 12, // 133
				(byte) 2, // 134
				(byte) -34, // 135
				(byte) -17, // 136
				(byte) 14, // 137
				(byte) 87, // 138
				(byte) -4, // 139
				(byte) 5, // 140
				(byte) 12, // 141
				(byte) -51, // 142
				(byte) 10, // 143
				(byte) 0, // 144
				(byte) 22, // 145
				(byte) -4, // 146
				(byte) 47, // 147
				(byte) 44, // 148
				(byte) 12, // 149
				(byte) 2, // 150
				(byte) -34, // 151
				(byte) -17, // 152
				(byte) 14, // 153
				(byte) 87, // 154
				(byte) -9, // 155
				(byte) 30, // 156
				(byte) -8, // 157
				(byte) -52, // 158
				(byte) 84, // 159
				(byte) -65, // 160
				(byte) 0, // 161
				(byte) 22, // 162
				(byte) -4, // 163
				(byte) 47, // 164
				(byte) 44, // 165
				(byte) 12, // 166
				(byte) 2, // 167
				(byte) -34, // 168
				(byte) -17, // 169
				(byte) 14, // 170
				(byte) 87, // 171
				(byte) -4, // 172
				(byte) 5, // 173
				(byte) 12, // 174
				(byte) -51, // 175
				(byte) 10, // 176
				(byte) 0, // 177
				(byte) 22, // 178
				(byte) -4, // 179
				(byte) 46, // 180
				(byte) 54, // 181
				(byte) 9, // 182
				(byte) 6, // 183
				(byte) 12, // 184
				(byte) -73, // 185
				(byte) 91, // 186
				(byte) -4, // 187
				(byte) 5, // 188
				(byte) 12, // 189
				(byte) 14, // 190
				(byte) 14, // 191
				(byte) 2, // 192
				(byte) -62, // 193
				(byte) 79, // 194
				(byte) 21, // 195
				(byte) 6, // 196
				(byte) 7, // 197
				(byte) -68, // 198
				(byte) 79, // 199
				(byte) 12, // 200
				(byte) 12, // 201
				(byte) 2, // 202
				(byte) -60, // 203
				(byte) 23, // 204
				(byte) -5, // 205
				(byte) 14, // 206
				(byte) 87, // 207
				(byte) 10, // 208
				(byte) 16, // 209
				(byte) 2, // 210
				(byte) 24, // 211
				(byte) -6, // 212
				(byte) -22, // 213
				(byte) 44, // 214
				(byte) 12, // 215
				(byte) 2, // 216
				(byte) -52, // 217
				(byte) 10, // 218
				(byte) 14, // 219
				(byte) -5, // 220
				(byte) 79, // 221
				(byte) 12, // 222
				(byte) 12, // 223
				(byte) 2, // 224
				(byte) -60, // 225
				(byte) 55, // 226
				(byte) 42, // 227
				(byte) 14, // 228
				(byte) -75, // 229
				(byte) 79, // 230
				(byte) 18, // 231
				(byte) 15, // 232
				(byte) 2, // 233
				(byte) -1, // 234
				(byte) -47, // 235
				(byte) -3, // 236
				(byte) 76, // 237
				(byte) 7, // 238
				(byte) 22, // 239
				(byte) -62, // 240
				(byte) 86, // 241
				(byte) -75, // 242
				(byte) 77, // 243
				(byte) 10, // 244
				(byte) 16, // 245
				(byte) 2, // 246
				(byte) 24, // 247
				(byte) -6, // 248
				(byte) -46, // 249
				(byte) -5, // 250
				(byte) 89, // 251
				(byte) -6, // 252
				(byte) 28, // 253
				(byte) -3, // 254
				(byte) -37, // 255
				(byte) -17, // 256
				(byte) 14, // 257
				(byte) 87, // 258
				(byte) 10, // 259
				(byte) 16, // 260
				(byte) 2, // 261
				(byte) 24, // 262
				(byte) -6, // 263
				(byte) -22, // 264
				(byte) 44, // 265
				(byte) 12, // 266
				(byte) 2, // 267
				(byte) -52, // 268
				(byte) 10, // 269
				(byte) 0, // 270
				(byte) 22, // 271
				(byte) -4, // 272
				(byte) 47, // 273
				(byte) 44, // 274
				(byte) 12, // 275
				(byte) 2, // 276
				(byte) -34, // 277
				(byte) -17, // 278
				(byte) 14, // 279
				(byte) 87, // 280
				(byte) 10, // 281
				(byte) 16, // 282
				(byte) 2, // 283
				(byte) 24, // 284
				(byte) -6, // 285
				(byte) -22, // 286
				(byte) 44, // 287
				(byte) 12, // 288
				(byte) 2, // 289
				(byte) -52, // 290
				(byte) 10, // 291
				(byte) 14, // 292
				(byte) -5, // 293
				(byte) 79, // 294
				(byte) 12, // 295
				(byte) 12, // 296
				(byte) 2, // 297
				(byte) -60, // 298
				(byte) 79, // 299
				(byte) 18, // 300
				(byte) 15, // 301
				(byte) 2, // 302
				(byte) -1, // 303
				(byte) -47, // 304
				(byte) -3, // 305
				(byte) 77, // 306
				(byte) 10, // 307
				(byte) 16, // 308
				(byte) 2, // 309
				(byte) 24, // 310
				(byte) -2, // 311
				(byte) 14, // 312
				(byte) 2, // 313
				(byte) -62, // 314
				(byte) 28, // 315
				(byte) -6, // 316
				(byte) 19, // 317
				(byte) 10, // 318
				(byte) 8, // 319
				(byte) -66, // 320
				(byte) 10, // 321
				(byte) 0, // 322
				(byte) 22, // 323
				(byte) -4, // 324
				(byte) 47, // 325
				(byte) 44, // 326
				(byte) 12, // 327
				(byte) 2, // 328
				(byte) -34, // 329
				(byte) -17, // 330
				(byte) 14, // 331
				(byte) 87, // 332
				(byte) -4, // 333
				(byte) 5, // 334
				(byte) 12, // 335
				(byte) -25, // 336
				(byte) 64, // 337
				(byte) 4, // 338
				(byte) -6, // 339
				(byte) 23, // 340
				(byte) -66, // 341
				(byte) 10, // 342
				(byte) 0, // 343
				(byte) 22, // 344
				(byte) -4, // 345
				(byte) 46, // 346
				(byte) 54, // 347
				(byte) 9, // 348
				(byte) 6, // 349
				(byte) 12, // 350
				(byte) -73, // 351
				(byte) 91, // 352
				(byte) -4, // 353
				(byte) 5, // 354
				(byte) 12, // 355
				(byte) 14, // 356
				(byte) 14, // 357
				(byte) 2, // 358
				(byte) -62, // 359
				(byte) 79, // 360
				(byte) 21, // 361
				(byte) 6, // 362
				(byte) 7, // 363
				(byte) -68, // 364
				(byte) 79, // 365
				(byte) 12, // 366
				(byte) 12, // 367
				(byte) 2, // 368
				(byte) -60, // 369
				(byte) 14, // 370
				(byte) 87, // 371
				(byte) -60, // 372
				(byte) -27, // 373
				(byte) 36, // 374
				(byte) 87, // 375
				(byte) 12, // 376
				(byte) 12, // 377
				(byte) 2, // 378
				(byte) -60, // 379
				(byte) 87, // 380
				(byte) 10, // 381
				(byte) 14, // 382
				(byte) -75, // 383
				(byte) 78, // 384
				(byte) 28, // 385
				(byte) -6, // 386
				(byte) 19, // 387
				(byte) 10, // 388
				(byte) -9, // 389
				(byte) 30, // 390
				(byte) -8, // 391
				(byte) -52, // 392
				(byte) 10, // 393
				(byte) 0, // 394
				(byte) 22, // 395
				(byte) -4, // 396
				(byte) 92, // 397
				(byte) -9, // 398
				(byte) 30, // 399
				(byte) -8, // 400
				(byte) -60, // 401
				(byte) 77, // 402
				(byte) 6, // 403
				(byte) 28, // 404
				(byte) -10, // 405
				(byte) -56, // 406
				(byte) 93, // 407
				(byte) 4, // 408
				(byte) -70, // 409
				(byte) 79, // 410
				(byte) 12, // 411
				(byte) 12, // 412
				(byte) 2, // 413
				(byte) -60, // 414
				(byte) 89, // 415
				(byte) -6, // 416
				(byte) 28, // 417
				(byte) -3, // 418
				(byte) -63, // 419
				(byte) 35, // 420
				(byte) -12, // 421
				(byte) 87, // 422
				(byte) -4, // 423
				(byte) 5, // 424
				(byte) 12, // 425
				(byte) -51, // 426
				(byte) 10, // 427
				(byte) 0, // 428
				(byte) 22, // 429
				(byte) -4, // 430
				(byte) 47, // 431
				(byte) 44, // 432
				(byte) 12, // 433
				(byte) 2, // 434
				(byte) -34, // 435
				(byte) -17, // 436
				(byte) 14, // 437
				(byte) 87, // 438
				(byte) -96, // 439
				(byte) 66, // 440
				(byte) 53, // 441
				(byte) 8, // 442
				(byte) 15, // 443
				(byte) -6, // 444
				(byte) 18, // 445
				(byte) 15, // 446
				(byte) -49, // 447
				(byte) -17, // 448
				(byte) 14, // 449
				(byte) 87 // 450
		};
		// Assigned before the first call to decode, which the constructor's null check and
		// deleteFile can reach.
		encoded = bytes;

		offsetBase = 170;
		// A Logger is created once when the class is first initialised, and the instance is not
		// kept.
		new Logger();
	}
}
