package com.selnofen.core.io;

import com.selnofen.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Drains a stream line by line on its own thread. The list constructor fills a list and the
 * callback constructor notifies a listener; only the one given is used.
 */
public class StreamGobbler implements IStreamGobbler {

	private BufferedReader reader = null;
	private List<String> lines = null;
	private IOnLineListener onLineListener = null;
	private Thread thread = null; 

	/**
	 * Constructor with list
	 * 
	 * @param is stream to read lines from
	 * @param output list that receives each line
	 * @throws NullPointerException
	 */
	public StreamGobbler(InputStream is, List<String> output) throws NullPointerException {
		this.reader =  new BufferedReader(new InputStreamReader(is));
		this.lines = output;
	}

	/**
	 * Constructor with line by line callback
	 * 
	 * @param is stream to read lines from
	 * @param callback listener notified of each line
	 * @throws NullPointerException
	 */
	public StreamGobbler(InputStream is, IOnLineListener callback) throws NullPointerException {
		this.reader =  new BufferedReader(new InputStreamReader(is));
		this.onLineListener = callback;
	}

	@Override
	public void start() {
		// start must run before join, or join finds no thread.
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public void join() throws InterruptedException {
		this.thread.join();
	}

	@Override
	public void run() {
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if(this.lines != null){
					// The list is filled on the reader thread; read it only after join returns.
					lines.add(line);
				}
				if(this.onLineListener != null) {
					this.onLineListener.onLine(line);
				}
			}
		}
		catch (IOException e){
			// reading stops at the first failure
		}

		// Runs whether reading ended at end of stream or at an IOException.
		try {
			reader.close();
		}
		catch (IOException e){
			// close failures are ignored
		}
	}

	static {
		new Logger();
	}
}
