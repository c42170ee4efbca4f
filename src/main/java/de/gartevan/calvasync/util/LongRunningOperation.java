/*
 * Runs a Callable off the JavaFX thread while a window-modal progress dialog blocks a given stage,
 * then hands the result to an optional callback. execute submits the work as a JavaFX Task plus a
 * second job that waits for it, hides the dialog and calls the callback, then shows the dialog.
 */
package de.gartevan.calvasync.util;

import de.gartevan.calvasync.labels.Labels;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.ProgressDialog;

public class LongRunningOperation<T> {

	private static final Logger log = Logger.getLogger(LongRunningOperation.class);

	private final Callable<T> longRunningOperation;
	private final Consumer<T> callback;

	/**
	 * The callback may be null, in which case the result is discarded.
	 */
	public LongRunningOperation(final Callable<T> longRunningOperation, final Consumer<T> callback) {

		if (longRunningOperation == null) {
			throw new IllegalArgumentException("Operation must be set!");
		}
		this.longRunningOperation = longRunningOperation;
		this.callback = callback;
	}

	public void execute(final String messageToShow, final Stage stageToBlock) {

		final ExecutorService executor = createExecutor();
		final Task<T> task = createTask();
		executor.submit(task);

		final ProgressDialog processing = createProgressDialog(messageToShow, stageToBlock, task);

		// wait till done
		executor.submit(() -> {
			try {
				// Blocks this pool thread, not the JavaFX thread, until the task ends. The
				// callback also runs here, so UI work inside it needs Platform.runLater. On
				// failure only a log entry is written and the callback is not called.
				final T result = task.get();
				Platform.runLater(processing::hide);
				if (callback != null) {
					callback.accept(result);
				}
			}
			catch (InterruptedException | ExecutionException e) {
				log.error("Error while waiting for long running operation.", e);
			}
		});
		// shutdown refuses new jobs but lets both submitted jobs finish.
		executor.shutdown();
		// Shown last, after both jobs are queued; as a JavaFX dialog it must be shown from the
		// JavaFX application thread.
		processing.show();
	}

	private ProgressDialog createProgressDialog(final String messageToShow, final Stage stageToBlock,
			final Task<T> task) {

		final ProgressDialog processing = new ProgressDialog(task);
		processing.setHeaderText(Labels.getLabel("util.processing.header"));
		processing.setContentText(messageToShow);
		processing.initModality(Modality.WINDOW_MODAL);
		processing.initOwner(stageToBlock);
		return processing;
	}

	/**
	 * Daemon threads keep an unfinished operation from holding the JVM open at exit.
	 */
	private ExecutorService createExecutor() {
		return Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;

		});
	}

	// runs the long running operation
	private Task<T> createTask() {
		return new Task<>() {
			@Override
			protected T call() throws Exception {
				return longRunningOperation.call();
			}
		};
	}
}
