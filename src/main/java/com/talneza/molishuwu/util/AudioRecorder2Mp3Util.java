/*
 * Records microphone audio to a raw file and converts it to MP3. startRecording opens a 16 kHz
 * mono 16-bit AudioRecord and starts a thread that copies samples to rawPath until isRecording
 * turns false. stopRecordingAndConvertFile ends that loop, waits for the thread, then encodes the
 * raw file into mp3Path with the jump3r LAME encoder. Calls go in order: start, stop-and-convert,
 * then close; cleanFile removes either file afterwards.
 */
package com.talneza.molishuwu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import android.app.Activity;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * 录音：AudioRecord录成raw（16位单声道PCM），停止后用LAME(jump3r)转成mp3
 */
public class AudioRecorder2Mp3Util {
	/**
	 * Shared by the AudioRecord and the encoder's input format, so both agree on the PCM layout.
	 */
	private static final int SAMPLE_RATE = 16000;

	private String rawPath;
	private String mp3Path;
	private AudioRecord audioRecord;
	private Thread recordThread;
	/**
	 * Volatile so the writer thread sees the stop flag set from another thread.
	 */
	private volatile boolean isRecording;

	public AudioRecorder2Mp3Util(Activity activity, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	//开始录音，在子线程写文件，立即返回
	public boolean startRecording() {
		// Uses the smallest buffer the device accepts; the writer thread reads in chunks of this
		// same size.
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		// Returns false without starting a thread if the microphone could not be opened; stop must
		// then not be called.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			return false;
		}
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try (FileOutputStream out = new FileOutputStream(rawPath)) {
					while (isRecording) {
						int n = audioRecord.read(buffer, 0, buffer.length);
						// read can return zero or a negative error code, so only positive counts
						// are written.
						if (n > 0) {
							out.write(buffer, 0, n);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		recordThread.start();
		return true;
	}

	//停止录音并把raw转成mp3，在子线程调用
	public boolean stopRecordingAndConvertFile() {
		isRecording = false;
		try {
			// Joining first ensures the raw file is fully written and closed before it is read for
			// encoding.
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		// The format is 16-bit signed little-endian mono at SAMPLE_RATE, matching what AudioRecord
		// wrote.
		LameEncoder encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, false), 32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try (FileInputStream in = new FileInputStream(rawPath); FileOutputStream out = new FileOutputStream(mp3Path)) {
			int n;
			while ((n = in.read(pcm)) > 0) {
				// A PCM chunk can yield any number of MP3 bytes, including zero, so only the
				// returned count is written.
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
			}
			// encodeFinish flushes the encoder's buffered frames; without it the end of the
			// recording would be lost.
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			encoder.close();
		}
	}

	//删除文件：1 raw，2 mp3，3 两者
	public void cleanFile(int flag) {
		// The flag is a bit mask: 1 raw, 2 mp3, 3 both. For example, 2 & 1 is 0, so flag 2 keeps
		// the raw file.
		if ((flag & 1) != 0) {
			new File(rawPath).delete();
		}
		if ((flag & 2) != 0) {
			new File(mp3Path).delete();
		}
	}

	public void close() {
		// Releases the microphone after recording has stopped.
		audioRecord.release();
	}
}
