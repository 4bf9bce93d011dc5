/*
 * Relays data-loading results to one listener on the thread that owns the given Handler. Each on*
 * method wraps the callback in a Runnable and posts it, so the listener runs later on that thread,
 * in post order. The stored listener is cast at run time to the sub-interface of the callback
 * invoked, so it must implement that interface, or a ClassCastException is thrown on the handler's
 * thread.
 */
package com.garravia.edt.data;

import android.os.Handler;

public class Request {

	/**
	 * Each data kind gets a success callback, an error callback that also receives the object, and
	 * a fatal callback that receives only the exception.
	 */
	public interface CompListener extends DataListener {
		public void onCompSuccess(Comp comp);

		public void onCompError(Comp comp, Exception e);

		public void onCompFatalError(Exception e);
	}

	public interface WeekListener extends DataListener {
		public void onWeekSuccess(Week week);

		public void onWeekError(Week week, Exception e);

		public void onWeekFatalError(Exception e);
	}

	public interface SchoolListener extends DataListener {
		public void onSchoolSuccess(School school);

		public void onSchoolError(School school, Exception e);

		public void onSchoolFatalError(Exception e);
	}

	/**
	 * Updates report only completion or failure, with no payload.
	 */
	public interface UpdateListener extends DataListener {
		public void onUpdateDone();

		public void onUpdateError(Exception e);
	}

	public interface GroupListener extends DataListener {
		public void onGroupSuccess(Group group);

		public void onGroupError(Group group, Exception e);

		public void onGroupFatalError(Exception e);
	}

	private DataListener	listener;
	private Handler			handler;

	/**
	 * Neither argument is checked here; a null handler or listener surfaces only when a callback
	 * is posted or run.
	 */
	public Request(Handler handler, DataListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	public void onSchoolSuccess(final School school) {
		// post's boolean result is ignored, so a callback posted after the handler's looper has
		// quit is dropped without notice.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((SchoolListener) listener).onSchoolSuccess(school);
			}
		});
	}

	/**
	 * Despite its name, this forwards to SchoolListener.onSchoolError, just as onFacListFatalError
	 * forwards to onSchoolFatalError.
	 */
	public void onFacListError(final School school, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((SchoolListener) listener).onSchoolError(school, exception);
			}
		});
	}

	public void onFacListFatalError(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((SchoolListener) listener).onSchoolFatalError(exception);
			}
		});
	}

	/**
	 * Parameters are final so the anonymous Runnable can capture them; the listener gets the same
	 * object, so changes made to it before the Runnable runs are visible.
	 */
	public void onCompSuccess(final Comp comp) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CompListener) listener).onCompSuccess(comp);
			}
		});
	}

	public void onCompError(final Comp comp, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CompListener) listener).onCompError(comp, exception);
			}
		});
	}

	public void onCompFatalError(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CompListener) listener).onCompFatalError(exception);
			}
		});
	}

	public void onGroupSuccess(final Group group) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((GroupListener) listener).onGroupSuccess(group);
			}
		});
	}

	public void onGroupError(final Group group, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((GroupListener) listener).onGroupError(group, exception);
			}
		});
	}

	public void onGroupFatalError(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((GroupListener) listener).onGroupFatalError(exception);
			}
		});
	}

	public void onWeekSuccess(final Week week) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((WeekListener) listener).onWeekSuccess(week);
			}
		});
	}

	public void onWeekError(final Week week, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((WeekListener) listener).onWeekError(week, exception);
			}
		});
	}

	public void onWeekFatalError(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((WeekListener) listener).onWeekFatalError(exception);
			}
		});
	}

	public void onUpdateDone() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((UpdateListener) listener).onUpdateDone();
			}
		});
	}

	public void onUpdateError(final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((UpdateListener) listener).onUpdateError(exception);
			}
		});
	}
}
