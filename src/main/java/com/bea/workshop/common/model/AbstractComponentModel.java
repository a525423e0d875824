package com.bea.workshop.common.model;

import com.bea.workshop.common.ui.util.ThreadUtil;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.SingleValueReference;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * An abstract implementation of {@link IComponentModel}.
 * <p>
 * Implementors will need to do the following:
 * <ul>
 * <li>subclass this class and implement
 * {@link #createExternalEventAdapter()}. This method should create and return a
 * subclass of {@link AbstractExternalEventAdapter} that can build the model
 * objects.
 * <li>optionally override {@link #isValidModelObject(AbstractModelObject)} if
 * not all {@link AbstractModelObject} instances are valid children of this
 * model
 * </ul>
 */
public abstract class AbstractComponentModel<A> implements IComponentModel<A> {

	// used to load localized messages, such as the wait-for-update message
	private static ResourceLoader _resourceLoader = new ResourceLoader(
			AbstractComponentModel.class);

	private boolean _disposed;

	private List<AbstractModelObject> _modelObjects = new ArrayList<AbstractModelObject>();
	private List<IModelListener> _listeners = new ArrayList<IModelListener>();
	private A _artifact;

	protected AbstractExternalEventAdapter _eventAdapter;

	private boolean _hasBeenUpdated = false;
	private boolean _validState;

	private boolean _readOnly;
	private boolean _editInProgress;
	private boolean _requestMade;
	private boolean _synchronous;

	// A single lock shared by readers and writers of the model.
	@SuppressWarnings("deprecation")
	ILock _lock = Job.getJobManager().newLock();

	/**
	 * Create a blank model for artifact type <code>A</code>.
	 * 
	 * @param artifact
	 *            The initial artifact for the model.
	 * @param synchronous
	 *            Whether the model is updated synchronously.
	 */
	public AbstractComponentModel(A artifact, boolean synchronous) {
		_artifact = artifact;
		_synchronous = synchronous;
		addListener(new ModelEventDebugger());
	}

	/**
	 * Create a blank model for artifact type <code>A</code>.
	 * 
	 * @param artifact
	 *            The initial artifact for the model.
	 */
	public AbstractComponentModel(A artifact) {
		this(artifact, false);
	}

	/**
	 * Create a blank model for artifact type <code>A</code>.
	 */
	public AbstractComponentModel() {
		this(null);
	}

	/**
	 * Activates the {@link AbstractExternalEventAdapter} for this model, which
	 * in turn creates the model. This method should always be called directly
	 * after the concrete implementation of the model is instantiated; it should
	 * be assumed that the model is not usable before this call.
	 * 
	 * <p>
	 * Note: this is not called from the superclasses constructor because we
	 * need all of the subclasses initialization before we can call
	 * <code>createExternalEventAdapter</code>.
	 */
	public final void activateEventAdapter() {
		assert _eventAdapter == null : "Activate should only be called once on a model";
		try {
			_eventAdapter = createExternalEventAdapter();
			// Set before startListening so updates already follow the requested mode.
			_eventAdapter.setUpdateSynchronously(_synchronous);
			_eventAdapter.startListening();
		} catch (Exception e) {
			LoggingService.logException(CommonModelPlugin.getDefault(), e);
		}
		_eventAdapter.queueModelUpdate("initial activation");
	}

	/**
	 * Create a new {@link AbstractExternalEventAdapter} which wraps this model.
	 * Implementors of this method should simply <code>return</code> a newly
	 * instantiated instance of a concrete {@link AbstractExternalEventAdapter}
	 * subclass.
	 * 
	 * @return The new {@link AbstractExternalEventAdapter} for this model.
	 */
	protected abstract AbstractExternalEventAdapter createExternalEventAdapter();

	/**
	 * Gets the raw Workshop artifact that this model represents
	 * 
	 * @return A raw Workshop artifact.
	 */
	public final A getArtifact() {
		return _artifact;
	}

	/**
	 * Updates a synchronous model on demand if a change has been detected.
	 * Throws an {@link IllegalStateException} on a non-synchronous model.
	 * 
	 * @return true if the model was updated, that is, a model update request
	 *         was queued and this method blocked on the model update.
	 */
	public boolean updateIfNecessary() {
		if (!_synchronous) {
			throw new IllegalStateException(
					"Can't update a non-synchronous model on demand");
		}
		// The return value comes from the adapter. True means an update was queued and this call
		// blocked until it ran.
		return _eventAdapter.updateIfNecessary();
	}

	public boolean isSynchronous() {
		return _synchronous;
	}

	/**
	 * Set the arfifact this model represents. Note that this is protected
	 * instead of public; the artifact of a model should never be modified
	 * during the lifespan of the model.
	 * 
	 * @param artifact
	 *            The new artifact
	 */
	protected final void setArtifact(A artifact) {
		_artifact = artifact;
	}

	public final boolean hasBeenUpdated() {
		return _hasBeenUpdated;
	}

	final void setHasBeenUpdated() {
		_hasBeenUpdated = true;
	}

	/**
	 * Validates whether this model may be edited. The default implementation
	 * returns an error status stating that editing is not supported;
	 * subclasses that support editing should override this.
	 * 
	 * @return OK if the model may be edited, an error status otherwise.
	 */
	public IStatus validateEdit() {
		return new Status(
				IStatus.ERROR,
				CommonModelPlugin.getDefault().getBundle().getSymbolicName(),
				-1, "This model does not support editing: " + this.toString(),
				null);
	}

	/**
	 * Called when a model edit is starting. Subclasses should override this and
	 * throw a checked exception to indicate when the model cannot be edited.
	 * 
	 * If throwing an exception, please try to include a helpful message so that
	 * the developer can figure out why the edit was blocked.
	 */
	protected void startEdit() throws ModelEditException {
		assert _eventAdapter != null : "Event adapter should have been activated by now.";
		_editInProgress = true;
		// Suspends the event adapter for the edit. Each startEdit must be matched by endEdit, or
		// the adapter stays suspended.
		_eventAdapter.suspend();
	}

	/**
	 * Called when a model update is finished, to reset any temporary state kept
	 * by the model
	 * 
	 * @throws ModelEditException
	 */
	protected void endEdit() throws ModelEditException {
		_eventAdapter.resume();
		_editInProgress = false;
	}

	/**
	 * Whether an edit started by {@link #startEdit()} has not yet ended.
	 */
	protected boolean isEditInProgress() {
		return _editInProgress;
	}

	/**
	 * Gets the valid state flag for the underlying artifact. Typically used to
	 * determine if the underlying artifact is valid/invalid XML
	 * 
	 * @return true of the model represents valid XML (or equivalent)
	 */
	public final boolean isValidState() {
		return _validState;
	}

	final void setValidState(boolean validState) {
		boolean oldValidState = _validState;
		_validState = validState;

		// we don't want multiple requests of the same type,
		// so check for a change
		if (oldValidState && !_validState) {
			queueEvent(new ModelEvent(ModelEvent.Type.InvalidState,
					this));
		} else if (!oldValidState && _validState) {
			queueEvent(new ModelEvent(ModelEvent.Type.ValidState, this));
		}
	}

	public final boolean isReadOnly() {
		return _readOnly;
	}

	final void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	/**
	 * {@inheritDoc}
	 */
	public final List<IModelObject> getModelObjects() {
		// we return a new list each time to prevent code from
		// directly messing with the local _modelObject list
		return new ArrayList<IModelObject>(_modelObjects);
	}

	// _modelObjectTypeCache is updated everytime objects are added/removed from
	// the model.
	// key = class type, value = list containing all objects of the Key's type
	// An entry is created on the fly if it's not found; the initial call
	// to getModelObjectsByClass will cause a query against the entire
	// _modelObject list to fill the cache for the requested Class only.
	Map<Class, List<AbstractModelObject>> _modelObjectTypeCache = new HashMap<Class, List<AbstractModelObject>>();

	@SuppressWarnings("unchecked")
	private final void updateTypeCache(AbstractModelObject obj, boolean remove) {
		Set<Class> keys = _modelObjectTypeCache.keySet();
		Iterator<Class> iter = keys.iterator();
		while (iter.hasNext()) {
			Class c = iter.next();
			// Every cached class the object is an instance of, including its supertypes, gets the
			// change. Classes not yet cached are built later from _modelObjects. Callers hold the
			// _modelObjectTypeCache monitor.
			if (c.isAssignableFrom(obj.getClass())) {
				List<AbstractModelObject> list = _modelObjectTypeCache.get(c);
				if (remove) {
					list.remove(obj);
				} else {
					list.add(obj);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public final <T> List<T> getModelObjectsByClass(Class<T> clazz) {
		List<T> mos = null;
		synchronized (_modelObjectTypeCache) {
			mos = (List<T>) _modelObjectTypeCache.get(clazz);
			if (mos == null) {
				mos = new ArrayList<T>();
				for (AbstractModelObject mo : _modelObjects) {
					if (clazz.isAssignableFrom(mo.getClass())) {
						mos.add((T) mo);
					}
				}
				// The first query for a class scans all objects once. Later adds and removals keep
				// this entry current.
				_modelObjectTypeCache.put(clazz, (List<AbstractModelObject>) mos);
			}
		}
		// A copy, so callers can't change the cached list that updateTypeCache keeps in step.
		return new ArrayList<T>(mos);
	}

	/**
	 * {@inheritDoc} Returns <code>null</code> if no match was found.
	 */
	public final <T> T getSingletonModelObject(Class<T> clazz) {
		List<T> objects = getModelObjectsByClass(clazz);
		if (objects.size() == 0)
			return null;
		assert objects.size() == 1 : "Expected only one object of type: "
				+ clazz + "; found: " + objects.size() + " (in " + this
				+ "): " + printObjectList(objects);

		// With assertions disabled and several matches, this returns the first one.
		return objects.get(0);
	}

	public final boolean isDisposed() {
		return _disposed;
	}

	@SuppressWarnings("unchecked")
	protected void dispose() {
		// prevent any listener notification until we are completely done
		// cleaning up the model.
		writeLock();
		try {
			_disposed = true;
			// Objects are disposed in reverse order, under the write lock, before the list is
			// cleared.
			for (int i = _modelObjects.size() - 1; i >= 0; i--) {
				AbstractModelObject obj = _modelObjects.get(i);
				obj.dispose();
			}
			_modelObjects.clear();

			_eventAdapter.dispose();
			_artifact = null;
		} finally {
			releaseWriteLock();
		}
	}

	@Override
	public void finalize() {
		LoggingService.logDebug(CommonModelPlugin.getDefault(),
				"Disposing Model: " + this);
		this.dispose();
	}

	final void addObject(AbstractModelObject obj) {
		assert !_modelObjects.contains(obj) : "Model already has this object: "
				+ obj;
		assert isValidModelObject(obj) : "Model object is not a valid type for this model: "
				+ obj;
		assert obj.getModel() == this : "ModelObject (" + obj
				+ ") already belongs to a model: " + obj.getModel();

		synchronized (_modelObjectTypeCache) {
			_modelObjects.add(obj);
			updateTypeCache(obj, false);
		}

		// listeners are notified when the queued events are fired
		queueEvent(new ModelEvent(ModelEvent.Type.Added, obj));
	}

	/* package */final void removeObject(AbstractModelObject obj) {
		assert _modelObjects.contains(obj) : "Model does not contain this object: "
				+ obj;

		synchronized (_modelObjectTypeCache) {
			// pull this object out of its parent, if applicable
			AbstractModelObject parent = obj.getParent();
			if (parent != null) {
				parent.removeChild(obj);
			}
			_modelObjects.remove(obj);
			updateTypeCache(obj, true);
		}

		// Must be set before the Removed event is queued. The object is already out of
		// _modelObjects, and queueEvent would otherwise drop an event whose source is no longer in
		// the model.
		obj._removalPending = true;

		// listeners are notified when the queued events are fired
		queueEvent(new ModelEvent(ModelEvent.Type.Removed, obj));

		// the object is disposed after the queued events have been fired
		_pendingDisposal.add(obj);
	}

	/**
	 * Test if a model object is a valid child of this model. The default
	 * implementation always return true, but subclasses may override this to
	 * enforce a limited set of model object types.
	 * 
	 * @param obj
	 *            Object to validate
	 * @return true if the object is a valid child of this model and may be
	 *         added
	 */
	protected boolean isValidModelObject(AbstractModelObject obj) {
		return true;
	}

	final List<AbstractModelObject> getTopLevelObjects() {
		List<AbstractModelObject> results = new ArrayList<AbstractModelObject>();
		for (AbstractModelObject obj : _modelObjects) {
			if (obj.getParent() == null) {
				results.add(obj);
			}
		}
		return results;
	}

	public final synchronized void addListener(IModelListener listener) {
		assert listener != null;
		// don't allow duplicate registrations
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public final synchronized void removeListener(IModelListener listener) {
		assert listener != null;
		_listeners.remove(listener);
	}

	private final ModelEvent _startEvent = new ModelEvent(
			ModelEvent.Type.ModelUpdateStarted, this);
	private final ModelEvent _finishEvent = new ModelEvent(
			ModelEvent.Type.ModelUpdateFinished, this);

	private ArrayList<ModelEvent> _events = new ArrayList<ModelEvent>();
	private ArrayList<AbstractModelObject> _pendingDisposal = new ArrayList<AbstractModelObject>();

	/**
	 * queues any number of model events. The events are distributed to the
	 * listeners by {@link #fireQueuedEvents()}.
	 */
	final void queueEvent(ModelEvent event) {
		assert event != null;
		assert event.getSource() != null || event.getModel() != null : "Model event needs either a source or a model";
		if (event.getSource() != null) {
			if (!_modelObjects.contains(event.getSource())) {
				// Assumes an event source is always an AbstractModelObject.
				if (!((AbstractModelObject) event.getSource())._removalPending) {
					// the source is no longer part of this model and is not
					// being removed, so the event is dropped
					return;
				}
			}
		}

		_events.add(event);
	}

	final void fireQueuedEvents() {
		assert _synchronous || ThreadUtil.isMainDisplayThread() : "Attempting to fire model event off the main Display thread";
		if (_events.isEmpty()) {
			// Every removal queues a Removed event, so an empty event list should mean nothing is
			// waiting to be disposed.
			assert _pendingDisposal.isEmpty() : "Model didn't have any events, but objects are pending disposal";
			return;
		}
		try {
			_startEvent.setRespondingToRequest(_requestMade);

			// Each batch is framed by the shared start and finish events. An empty batch returns
			// above, so neither is sent.
			_events.add(0, _startEvent);

			_finishEvent.setRespondingToRequest(_requestMade);
			_events.add(_finishEvent);

			// copy the listeners so they may be added or removed while
			// events are being dispatched
			List<IModelListener> listenersClone = new ArrayList<IModelListener>(
					_listeners);
			for (ModelEvent event : _events) {
				// Stamps every queued event, not only the start and finish events, with whether
				// this batch answers a request.
				event.setRespondingToRequest(_requestMade);

				// distribute this event to the listeners...
				for (IModelListener listener : listenersClone) {
					try {
						listener.modelChanged(event);
					} catch (Throwable t) {
						LoggingService.logFatal(CommonModelPlugin.getDefault(),
								t);
					}
				}
			}

			// This runs only after every listener has seen every event, including Removed.
			for (AbstractModelObject obj : _pendingDisposal) {
				obj.dispose();
			}
		} finally {
			// the event distribution is finished (successful or not, so wipe
			// the lists
			_pendingDisposal.clear();
			_events.clear();

			// The request flag covers one batch only. It is cleared even if dispatch or disposal
			// throws.
			_requestMade = false;
		}
	}

	/**
	 * Acquire the model lock for reading. The lock is shared with writers, so
	 * other readers and writers block until it is released.
	 */
	public final void takeReadLock() {
		_lock.acquire();
	}

	public final void releaseReadLock() {
		_lock.release();
	}

	/* package */final void writeLock() {
		_lock.acquire();
	}

	/* package */final void releaseWriteLock() {
		_lock.release();
	}

	/**
	 * Run a request. This method is called any time the model wants to do a
	 * change.
	 * 
	 * @param request
	 *            the operation which indicates what the change is.
	 */
	public IStatus runRequest(final ISingleEditRequest request) {
		RequestRunner wrapper = new RequestRunner(this) {
			@SuppressWarnings("synthetic-access")
			@Override
			protected void runRequest() throws ModelEditException {
				IStatus status = request.runRequest();
				// hand the request's status to the runner
				setStatus(status);
			}
		};
		return runRequest(wrapper);
	}

	// runs the request on the main display thread and returns its status
	protected final IStatus runRequest(RequestRunner runner) {
		if (ThreadUtil.isMainDisplayThread()) {
			// On the display thread it runs inline, because syncExec is not needed there.
			runner.run();
		} else {
			// syncExec blocks until the runner finishes, so its status can be read right after on
			// either path.
			PlatformUI.getWorkbench().getDisplay().syncExec(runner);
		}
		return runner.getStatus();
	}

	final void setRequestMade() {
		_requestMade = true;

	}

	private boolean _logEvents = false;

	protected class ModelEventDebugger implements IModelListener {

		public ModelEventDebugger() {
		}

		public void modelChanged(ModelEvent event) {
			if (_logEvents) {
				LoggingService.logDebug(CommonModelPlugin.getDefault(), event
						.toString());
			}
		}

	}

	public void setLogEvents(boolean logEvents) {
		_logEvents = logEvents;
	}

	public boolean shouldLogEvents() {
		return _logEvents;
	}

	private final String printObjectList(List objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			sb.append("(").append(o.toString()).append("); ");
		}
		return sb.toString();
	}

	protected String getWaitForInitialUpdateMessage() {
		return _resourceLoader.resource("wait-for-update-message",
				new Object[] { toString() });
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Waits without a timeout and with a non-cancelable progress monitor. If a
	 * more sophisticated monitor is required to show progress or allow
	 * cancelation support, use
	 * {@link #waitForInitialUpdate(int, boolean, IProgressMonitor)} instead.
	 */
	public final boolean waitForInitialUpdate() throws UpdateBlockedException {
		// -1 selects the unbounded progress strategy, and null is replaced by a non-cancelable
		// monitor.
		return waitForInitialUpdate(-1, false, null);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * If called on a thread that has a SWT Display, this method services that
	 * display's events while waiting. Otherwise the calling thread sleeps
	 * between checks.
	 */
	public final boolean waitForInitialUpdate(int timeoutInMillis,
			boolean ignoreCancel, IProgressMonitor monitor)
			throws UpdateBlockedException {
		if (_hasBeenUpdated) {
			return true;
		}

		// If the current job holds a rule that conflicts with the structure builder's rule, the
		// builder can't run until this job ends, so the wait could never succeed. It fails fast
		// with UpdateBlockedException.
		Job currentJob = Job.getJobManager().currentJob();
		if (currentJob != null) {
			ISchedulingRule currentRule = currentJob.getRule();
			if (currentRule != null) {
				ISchedulingRule buildRule = _eventAdapter
						.getStructureBuilder().getRule();
				if (buildRule != null && currentRule.isConflicting(buildRule)) {
					throw new UpdateBlockedException(this, currentRule,
							buildRule);
				}
			}
		}

		final int SLEEP_INTERVAL_MILLIS = 100;

		if (monitor == null) {
			// The monitor has to be a local, otherwise if a progress
			// monitor cancels waiting for the initial update. Subsequent
			// callers that did NOT cancel waiting would also have it
			// canceled.
			monitor = new NullProgressMonitor();
		}

		// Without a timeout we don't know how long it is going to take, so
		// each period moves the progress a shrinking fraction of the way
		// towards the limit.
		ITimeoutStrategy timeout = (timeoutInMillis < 0) ? new ZenosParadoxTimeoutStrategy()
				: new TimedTimeoutStrategy(timeoutInMillis,
						SLEEP_INTERVAL_MILLIS);
		Display display = Display.findDisplay(Thread.currentThread());

		String message = getWaitForInitialUpdateMessage();
		// The monitor's total comes from the chosen strategy: Integer.MAX_VALUE when there is no
		// timeout, or timeout / 100 otherwise.
		monitor.beginTask(message, timeout.getTotalWork());
		if (display != null) {
			long lastPostTime = System.currentTimeMillis();
			long startTime = lastPostTime;

			// using a reference here allows me to sleep in this
			// same method, and keep this method final.
			final SingleValueReference<Boolean> poll = new SingleValueReference<Boolean>(
					true);
			while (!_hasBeenUpdated) {
				if (!ignoreCancel && monitor.isCanceled()) {
					break;
				}
				poll.set(true);

				// The timer clears poll after one interval. It posts an event, so display.sleep()
				// below wakes even when nothing else arrives.
				display.timerExec(SLEEP_INTERVAL_MILLIS, new Runnable() {
					public void run() {
						poll.set(false);
					}
				});
				while (poll.get() && !_hasBeenUpdated) {
					if (!ignoreCancel && monitor.isCanceled()) {
						// This only leaves the inner loop. The outer loop checks cancel again and
						// stops.
						break;
					}
					if (display.readAndDispatch() == false) {
						display.sleep();
					}
				}
				if (_hasBeenUpdated) {
					break;
				}

				long endTime = System.currentTimeMillis();
				// Any timeout that is not negative is checked here, so a timeout of 0 ends the
				// wait after the first interval, as it ends at once off the display thread.
				if (timeoutInMillis >= 0 && endTime - startTime > timeoutInMillis) {
					break;
				}

				long elapsed = endTime - lastPostTime;
				if (elapsed >= SLEEP_INTERVAL_MILLIS) {
					// Whole intervals since the last report. For example, 350 ms gives 3 units,
					// and the 50 ms remainder is dropped because lastPostTime moves to now.
					int elapsedInt = (int) (elapsed / SLEEP_INTERVAL_MILLIS);
					// report one unit of work per elapsed sleep interval
					for (int i = 0; i < elapsedInt; i++) {
						monitor.worked(timeout.getWorked());
					}
					lastPostTime = endTime;
				}
			}
		} else {
			// Without a display the thread just sleeps. It makes at most getTotalWork() checks of
			// 100 ms each, so a 2000 ms timeout allows about 20 sleeps.
			for (int c = 0; (c < timeout.getTotalWork())
					&& (_hasBeenUpdated == false)
					&& (ignoreCancel || !monitor.isCanceled()); c++) {
				monitor.worked(timeout.getWorked());
				try {
					Thread.sleep(SLEEP_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					// An interrupt ends the wait, as a cancel does, and stays set for the caller.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Fills the rest of the bar whether the wait ended by update, timeout or cancel.
		monitor.worked(timeout.getTotalWork());

		monitor.done();

		// False means the wait ended by timeout or cancel before the first update.
		return _hasBeenUpdated;
	}

	private interface ITimeoutStrategy {
		int getTotalWork();

		int getWorked();
	}

	private class ZenosParadoxTimeoutStrategy implements ITimeoutStrategy {
		final int TOTAL_WORK = Integer.MAX_VALUE;
		int remainingWork = TOTAL_WORK;
		double compoundingFactor = 1.00;

		ZenosParadoxTimeoutStrategy() {
		}

		public int getTotalWork() {
			return TOTAL_WORK;
		}

		public int getWorked() {
			compoundingFactor *= 1.0025;
			// We want the amount of work to be large at first
			// and get smaller as each distance becomes farther apart.
			int worked = remainingWork / (int) (100.00 * compoundingFactor);
			// we are at the end
			if (remainingWork <= 64424509) {
				worked = 0;
			}
			// Subtract the work we are doing from total so we know we are
			// at the end.
			remainingWork -= worked;
			return worked;
		}

	}

	private class TimedTimeoutStrategy implements ITimeoutStrategy {
		int _totalWork = 1000;
		int _sleepIntervalMillis = 100;

		TimedTimeoutStrategy(int totalWork, int sleepIntervalMillis) {
			_totalWork = totalWork;
			_sleepIntervalMillis = sleepIntervalMillis;
		}

		public int getTotalWork() {
			// One unit per sleep interval, so a 5000 ms timeout with 100 ms intervals gives 50
			// units of 1 each. Any timeout under one interval gives 0 total work.
			return _totalWork / _sleepIntervalMillis;
		}

		public int getWorked() {
			return 1;
		}
	}
}
