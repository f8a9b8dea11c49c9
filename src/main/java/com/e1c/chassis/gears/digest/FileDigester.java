package com.e1c.chassis.gears.digest;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.base.GearsPreconditions;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File or directory digester.
 * <p>
 * Digests file content using <code>MessageDigest</code> algorithm.
 * <p>
 * Implements single file or directory single threaded digestion.
 * <p>
 * Object is not thread safe.
 */
public class FileDigester {

	private static final String DEFAULT_ALGORITHM = "SHA-1";

	/**
	 * One buffer of this size is allocated per file read, in both the channel path and the stream
	 * path.
	 */
	private static final int CHUNK_SIZE_BYTES = 1024 * 1024;// 1 MB

	private static final Logger LOGGER = LoggerFactory.getLogger(FileDigester.class);

	/**
	 * Indexed by a nibble from 0 to 15; lowercase output follows from this table.
	 */
	private static final char[] HEX_CODE = "0123456789abcdef".toCharArray();

	private final String algorithm;
	/**
	 * Running total for the current call only; each public method resets it, which is one reason
	 * the object is not thread safe.
	 */
	private long bytesDigested;

	/**
	 * Default constructor. Uses default algorithm.
	 */
	public FileDigester() {
		this.algorithm = DEFAULT_ALGORITHM;
	}

	/**
	 * Constructor for specified message digest algorithm
	 * @param algorithm
	 * 			name of the message digest algorithm, must not be null or empty.
	 */
	public FileDigester(String algorithm) {
		GearsPreconditions.checkArgument(algorithm != null && !algorithm.isEmpty(), "algorithm must not be null or empty");

		this.algorithm = algorithm;
	}

	/**
	 * Digests file content using given digest algorithm.
	 * <p>
	 * Method is not interruptible by interruption of current thread or thread.
	 * 
	 * @param file
	 * 			file to digest.
	 * @return hex byte string lowercase representation.
	 * @throws IOException 
	 * 			in case of i/o errors.
	 */
	@Nonnull
	public String digestFileUninterruptibly(Path file) throws IOException {
		bytesDigested = 0;
		LOGGER.debug("Digesting file: {}", file.toAbsolutePath().normalize().toString());
		MessageDigest md = getMessageDigestInstance();
		try {
			digestFileContent(md, file, false);
		} catch(ClosedByInterruptException e) {
			//Not expected here, uninterruptible digestion reads through a plain input stream
			throw new IllegalStateException("ClosedByInterruptException must not be thrown on interruptible==false", e);
		}
		String ret = bytesToHex(md.digest());
		LOGGER.debug("Digesting file {} finished. Total size {}", file.toAbsolutePath().normalize().toString(), bytesDigested);
		return ret;
	}

	/**
	 * Digests file content using digestion interruptible by interruption of current thread or thread.
	 * 
	 * @param file
	 * 			file to digest.
	 * 
	 * @return hex byte string lowercase representation.
	 * 
	 * @throws IOException 
	 * 							in case of i/o errors.
	 * @throws InterruptedException
	 * 							in case if current thread or thread is interrupted before digestion completed
	 */
	@Nonnull
	public String digestFile(Path file) throws IOException, InterruptedException {
		bytesDigested = 0;
		LOGGER.debug("Digesting file: {}", file.toAbsolutePath().normalize().toString());
		MessageDigest md = getMessageDigestInstance();
		
		try {
			digestFileContent(md, file, true);
		} catch(ClosedByInterruptException e) {
			InterruptedException ie = new InterruptedException(
					IMessagesList.Messages.interruptedAtDigestingFile(file.toString()));
			ie.addSuppressed(e);
			throw ie;
		}
		// The channel loop can stop early on interruption without an exception, which would leave
		// a partial digest. This check keeps that digest from being returned.
		if (Thread.interrupted()) {
			throw new InterruptedException(IMessagesList.Messages.interruptedAtDigestingFile(file.toString()));
		}
		String ret = bytesToHex(md.digest());
		LOGGER.debug("Digesting file {} finished. Total size {}", file.toAbsolutePath().normalize().toString(), bytesDigested);
		return ret;
	}
	
	/**
	 * Digests directory and inner files using given digest algorithm.
	 * <p>
	 * Digest is uninterruptible.
	 *
	 * @param dir
	 *          directory to digest.
	 * @return map of all underlying files mapped to their digests.
	 * @throws IOException
	 *           in case of i/o errors.
	 */
	@Nonnull
	public Map<Path, String> digestDirInDetailsUninterruptibly(Path dir) throws IOException {
		try {
			return digestDirInDetails(dir, false);
		} catch (InterruptedException e) {
			throw new IllegalStateException("InterruptedException must not be thrown on interruptible==false", e);
		}
	}

	/**
	 * Digests directory and inner files using given digest algorithm.
	 * <p>
	 * Digest is interruptible.
	 *
	 * @param dir
	 *          directory to digest.
	 * @return map of all underlying files mapped to their digests.
	 * @throws InterruptedException
	 *           in case if current thread or thread is interrupted before digestion completed.
	 * @throws IOException
	 *           in case of i/o errors.
	 */
	@Nonnull
	public Map<Path, String> digestDirInDetails(Path dir) throws IOException, InterruptedException {
		return digestDirInDetails(dir, true);
	}
	
	/**
	 * Digests directory and inner files using given digest algorithm.
	 * 
	 * @param dir
	 *                      directory to digest.
	 * @param interruptible
	 * 						interruptibility of digestion by thread interruption
	 * @return map of all underlying files mapped to their digests.
	 * @throws InterruptedException
	 *                      in case if current thread or thread is interrupted before digestion completed and
	 *                      interruptible == true.
	 * @throws IOException
	 *                      in case of i/o errors.
	 */
	@Nonnull
	private Map<Path, String> digestDirInDetails(Path dir, boolean interruptible) throws IOException, InterruptedException {
		bytesDigested = 0;
		
		// A TreeMap returns the entries sorted by path, whatever order the walk visits files in.
		Map<Path, String> ret = new TreeMap<>();
		// A one-element array lets the anonymous visitor record an IOException that the code after
		// the walk rethrows.
		IOException[] ex = new IOException[1];

		// One MessageDigest is reused across files; digest() resets it, so each file's hash covers
		// only its own content.
		MessageDigest md = getMessageDigestInstance();
		
		String pathStr = dir.toAbsolutePath().normalize().toString();
		LOGGER.debug("Digesting dir: {}", pathStr);

		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					//check interruption
					if (interruptible && Thread.currentThread().isInterrupted()) {
						// Stops the walk without reading the flag; the interrupted check after the
						// walk turns it into InterruptedException.
						return FileVisitResult.TERMINATE;
					}

					//digest file and add resulting digest to ret
					digestFileContent(md, file, interruptible);
					ret.put(file, bytesToHex(md.digest()));

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					// Logs the failure and ends the walk. The exception is thrown only after the
					// interruption check, so interruption takes precedence.
					LOGGER.warn(e.getMessage(), e);
					ex[0] = e;
					return FileVisitResult.TERMINATE;
				}

			});
		} catch(ClosedByInterruptException e) {
			InterruptedException ie = new InterruptedException(
					IMessagesList.Messages.interruptedAtDigestingDir(pathStr));
			ie.addSuppressed(e);
			throw ie;
		}

		// Thread.interrupted clears the flag while it checks, so the flag does not stay set once
		// InterruptedException is thrown.
		if (interruptible && Thread.interrupted()) {
			LOGGER.debug("Interrupted at digesting directory {}", pathStr);
			throw new InterruptedException(IMessagesList.Messages.interruptedAtDigestingDir(pathStr));
		}
		if (ex[0] != null) {
			LOGGER.debug("Digesting dir {} thrown an exception: {}", pathStr, ex[0].getMessage());
			throw ex[0];
		}
		LOGGER.debug("Digesting dir {} finished. Total size {}", pathStr, bytesDigested);
		return ret;
	}

	/*
	 * Digests file content in stream. May or may not throw exception depending on interruptibility of digest
	 */
	private void digestFileContent(MessageDigest d, Path f, boolean interruptible) throws IOException {
		if (interruptible) {
			try (FileChannel fc = FileChannel.open(f, StandardOpenOption.READ)) {
				ByteBuffer bb = ByteBuffer.allocate(CHUNK_SIZE_BYTES);
				int readBytes;
				// read returns -1 at end of file and 0 once the buffer is full. Interruption ends
				// the loop quietly; callers check the flag afterwards.
				while ((readBytes = fc.read(bb)) > 0 && !Thread.currentThread().isInterrupted()) {
					bb.flip();
					// Uses the backing array directly; this works because allocate makes a heap
					// buffer whose array offset is 0.
					d.update(bb.array(), 0, readBytes);
					bb.clear();
					bytesDigested += readBytes;
				}
			}
		} else {
			//for uninterruptible digest better approach is fis with byte[]
			byte[] bb = new byte[CHUNK_SIZE_BYTES];
			int readBytes;
			try (FileInputStream fis = new FileInputStream(f.toFile())) {
				// A stream read is not ended by thread interruption, which makes this branch
				// uninterruptible.
				while ((readBytes = fis.read(bb)) > 0) {
					d.update(bb, 0, readBytes);
					bytesDigested += readBytes;
				}
			}
		}
	}

	/*
	 * Gets instance of message digest
	 */
	@Nonnull
	private MessageDigest getMessageDigestInstance() {
		try {
			return MessageDigest.getInstance(this.algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Unknown algorithm names are found only on the first digest call, not in the
			// constructor.
			throw new IllegalStateException(e);
		}
		
	}

	/*
	 * Convert result of digest to hex string representation
	 */
	@Nonnull
	private static String bytesToHex(byte[] in) {
		StringBuilder r = new StringBuilder(in.length * 2);
		for (byte b : in) {
			// The mask drops sign-extension bits, so a byte such as -1 (0xFF) gives "ff" and not a
			// negative index.
			r.append(HEX_CODE[(b >> 4) & 0xF]);
			r.append(HEX_CODE[(b & 0xF)]);
		}
		return r.toString();
	}
	
}
