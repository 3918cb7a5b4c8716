/*
 * Computes a 64-bit hex fingerprint of a file: its length plus the wrapping sums of little-endian
 * 64-bit words taken from a head region and a tail region. Compute reads the first and last 64
 * KiB, while ComputeIso fills those two regions with samples gathered by ReadPart. ComputeStart
 * runs either one on a background thread through OpenSubtitlesRunnable and clears that class's
 * static hash field first. Callers then poll IsHashCompleted and read the result through
 * ComputeHash.
 */
package com.eltaria.zmc4k.pluginandroid;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

public class OpenSubtitles {
	    private static final int HASH_CHUNK_SIZE = 64 * 1024;
	    
	    public static void ComputeStart(String Path) {
	    	if (Path.toLowerCase().endsWith(".iso"))
	    		ComputeIsoStart(Path, 6);
	    	else {
	    		OpenSubtitlesRunnable.hash = null;
	    		OpenSubtitlesRunnable._path = null;
		    	Thread t = new Thread(new OpenSubtitlesRunnable(Path));
				t.start();
	    	}
	    }
	    
	    public static void ComputeIsoStart(String Path, int deep) {
	    	OpenSubtitlesRunnable.hash = null;
    		OpenSubtitlesRunnable._path = null;
	    	Thread t = new Thread(new OpenSubtitlesRunnable(Path, deep, true));
			t.start();
	    }
	    
	    /**
	     * Returns an empty string, not null, while the hash is pending or after a failed run,
	     * since a failure leaves hash null.
	     */
	    public static String ComputeHash() {
	    	String result = OpenSubtitlesRunnable.hash;
	    	if (result == null)
	    		result = new String();
	    	
	    	return result;
	    }
	    
	    public static boolean IsHashCompleted() {
	    	return OpenSubtitlesRunnable.hash != null;
	    }
	    
	    public static String Compute(String Path) throws IOException {
	        RandomAccessFile in = new RandomAccessFile(Path, "r");
	        
	        // Find out the file length
	        long length = in.length();
	        
	        int chunkSizeForFile = (int) Math.min(HASH_CHUNK_SIZE, length);
	        
	        in.seek(0);
	        byte[] chunkBytes = new byte[(int) Math.min(HASH_CHUNK_SIZE * 2, length)];
	        in.readFully(chunkBytes, 0, chunkSizeForFile);
	        // For a 100 KiB file, tailChunkPosition is 36 KiB, so 36 KiB are read from offset 64
	        // KiB. The buffer then holds the whole file, and the tail hash still covers its last
	        // 64 KiB. For files up to 64 KiB nothing more is read, so head and tail hash the same
	        // bytes, and an empty file yields 0000000000000000.
	        long tailChunkPosition = length - chunkSizeForFile;
	        int byteToRead = (int)Math.min(chunkSizeForFile, tailChunkPosition);
	        in.seek(Math.max(tailChunkPosition, chunkSizeForFile));
	        in.readFully(chunkBytes, chunkSizeForFile, byteToRead);
	        
	        // Compute hash of head and tail portions
	        
	        long head = computeHashForChunk(ByteBuffer.wrap(chunkBytes, 0, chunkSizeForFile));
	        long tail = computeHashForChunk(ByteBuffer.wrap(chunkBytes, chunkBytes.length - chunkSizeForFile, chunkSizeForFile));
	
	        in.close();
	        
	        return String.format("%016x", length + head + tail);
	    }
	    
	    public static String ComputeIso(String Path, int prof) throws IOException {
	    	RandomAccessFile input = null;
	    	
    		input = new RandomAccessFile(Path, "r");
	        
	        // Find out the file length
	        long length = input.length();
	        
	        // Files under 128 KiB cannot fill the sample buffer, so they use the plain
	        // head-and-tail hash.
	        if (length < HASH_CHUNK_SIZE * 2) {
	        	input.close();
	        	return Compute(Path);
	        }
	        else {
	        	byte[] chunkBytes = new byte[HASH_CHUNK_SIZE * 2];
	        	int partSize = HASH_CHUNK_SIZE * 2 / 2;
	        	int count = 0;
	        	// Depth 6 halves 65536 six times, giving 1024-byte samples. Once samples shrink to
	        	// 1 byte, after 16 halvings, the depth is capped at 16.
	        	for(int i = 0; i < prof; i++) {
	        		partSize = partSize / 2;
	        		count++;
	        		if (partSize == 1) {
	        			prof = count;
	        			break;
	        		}
	        	}
	        	
	        	// ReadPart takes 2 samples at level 0 and 2^d at each level d, which is 2^(prof+1)
	        	// samples in all. Since 2^(prof+1) times 65536 / 2^prof is exactly 131072, the
	        	// buffer is filled completely, for example with 128 samples of 1024 bytes at depth
	        	// 6.
	        	ReadPart(0, length, chunkBytes, partSize, input, 0, prof, 0, true);
	        	
	        	// Compute hash of head and tail portions
		        
		        long head = computeHashForChunk(ByteBuffer.wrap(chunkBytes, 0, HASH_CHUNK_SIZE));
		        long tail = computeHashForChunk(ByteBuffer.wrap(chunkBytes, chunkBytes.length - HASH_CHUNK_SIZE, HASH_CHUNK_SIZE));

		        input.close();

		        return String.format("%016x", length + head + tail);
	        }
	    }

	    /**
	     * Each level splits its range at end / 2 and recurses into both halves. Past level 0, a
	     * left half samples the bytes ending at its end and a right half samples the bytes
	     * starting at its start. Returns the next free offset in buf.
	     */
	    private static int ReadPart(long start, long end, byte[] buf, int sampleSize, RandomAccessFile input, int readOffset, int targetProf, int currProf, boolean left) throws IOException {
	    	if (currProf <= targetProf) {
	    		if (currProf == 0) {
	    			
	    			input.seek(Math.max(0, start));
	    			input.readFully(buf, readOffset, sampleSize);
	    			readOffset += sampleSize;
	    			
	    			input.seek(Math.max(0, end - sampleSize));
	    			input.readFully(buf, readOffset, sampleSize);
	    			readOffset += sampleSize;
	    		}
	    		else {
	    			if (left) {
	    				input.seek(Math.max(0, end - sampleSize));
	    				input.readFully(buf, readOffset, sampleSize);
	    				readOffset += sampleSize;
	    			}
	    			else {
	    				input.seek(Math.max(0, start));
		    			input.readFully(buf, readOffset, sampleSize);
		    			readOffset += sampleSize;
	    			}
	    		}
	    		
	    		readOffset = ReadPart(0, end / 2, buf, sampleSize, input, readOffset, targetProf, currProf + 1, true);
	    		readOffset = ReadPart(end / 2, end, buf, sampleSize, input, readOffset, targetProf, currProf + 1, false);
	    	}
	    	
	    	return readOffset;
	    }
	    
	    /**
	     * The sum wraps on overflow, and bytes past the last full 8-byte word are ignored.
	     */
	    private static long computeHashForChunk(ByteBuffer buffer) {
	
	        LongBuffer longBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asLongBuffer();
	        
	        long hash = 0;
	        
	        while (longBuffer.hasRemaining()) {
	            hash += longBuffer.get();
	        }
	        
	        return hash;
	    }
}
