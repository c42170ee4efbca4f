/*
 * Handles one status client's line-based session. run reads lines until end of stream or a bye
 * command, and the first space-separated word of each line selects a reply built from the
 * manager's data. Every reply, including those to bye and to unknown commands, ends with an empty
 * line and is flushed, so a client can read until it sees a blank line. Both streams are closed
 * when the session ends.
 */
package de.gartevan.calvasync.logic.synchronizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SyncStatusCommandProcessor implements Runnable {
	private static final Logger log = Logger.getLogger(SyncStatusCommandProcessor.class);

	private static final String COMMAND_BYE = "bye";
	private static final String COMMAND_CONFIG = "config";
	private static final String COMMAND_UPDATE = "update";
	private static final String COMMAND_INDEX = "index";

	private final SyncManager manager;
	private final BufferedReader in;
	private final BufferedWriter out;
	/**
	 * Set by bye or by end of stream, and checked before each read.
	 */
	private boolean stop = false;

	public SyncStatusCommandProcessor(BufferedReader bufferedInputReader, BufferedWriter bufferedOutputWriter,
			SyncManager syncManager) {
		in = bufferedInputReader;
		out = bufferedOutputWriter;
		manager = syncManager;
	}

	@Override
	public void run() {
		try {
			while (!stop) {
				String inputLine = in.readLine();
				if (inputLine != null) {
					processCommandLine(inputLine);
				} else {
					// End of stream: the client has closed the connection
					stop = true;
				}
			}
		} catch (IOException e) {
			log.warn("Connection problems occured.", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.warn("Error while closing the socket stream.", e);
			}
		}
	}

	public void processCommandLine(String inputLine) throws IOException {
		// A line of only spaces splits into zero elements and gets no reply at all; an empty line
		// yields one empty element and is answered as an unknown command.
		String[] elements = inputLine.split(" ");

		if (elements.length > 0) {
			processCommand(elements);
		} else {
			log.warn("No command processed");
		}
	}

	private void processCommand(String[] elements) throws IOException {
		// Words after the first are ignored.
		String command = elements[0];

		switch (command) {
		case COMMAND_INDEX:
			for (String indexLine : manager.getAllIndexEntries()) {
				out.write(indexLine + "\n");
			}
			break;
		case COMMAND_UPDATE:
			out.write("OK\n");
			break;
		case COMMAND_CONFIG:
			out.write("localfolder=" + manager.getLocalDirectory() + "\n");
			break;
		case COMMAND_BYE:
			this.stop = true;
			break;
		default:
			out.write("Unknown command '%1s'. Known commands are 'index', 'config' or 'update'.".formatted(command)
					+ "\n");
		}
		sendEndOfResponse();
		out.flush();
	}

	private void sendEndOfResponse() throws IOException {
		out.write("\n");
	}
}
