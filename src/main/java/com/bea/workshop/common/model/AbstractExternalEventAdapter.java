/*
 * Turns changes from outside the editor model into rebuilds of a component model: workspace
 * resource deltas, Java element deltas, type hierarchy changes, events from other models and edits
 * to open text documents. Listeners hold the adapter only weakly and call queueModelUpdate. In
 * synchronous mode that call only marks the model stale, and updateIfNecessary rebuilds it later.
 * Otherwise it hands one reusable StructureBuilderJob to StructureBuildManager. The job has the
 * subclass's structure builder fill a fresh ModelStructureRoot, then applies it on the UI thread
 * under the model's write lock. A suspend count defers requests until the last resume, and
 * document edits are coalesced on a shared daemon timer.
 */
package com.bea.workshop.common.model;

import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.ITypeHierarchyChangedListener;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * An AbstractExternalEventAdapter adapts some model external to the editor
 * (file contents, java event changes, etc.) and maps those events into incremental
 * updates to the editor's model.
 */
public abstract class AbstractExternalEventAdapter < T extends AbstractComponentModel > {

  /**
   * Supplies the job's display names; shared by every adapter.
   */
  private static ResourceLoader _resourceLoader = new ResourceLoader( AbstractExternalEventAdapter.class );

  /**
   * Set to null by dispose, so getModel returns null afterwards; the build job checks for that
   * before touching the model.
   */
  private T _model;
  private boolean _disposed;
  /**
   * Nesting counter: each suspend must be matched by one resume, and the adapter counts as
   * suspended while it is above zero.
   */
  private int _suspendCount = 0;
  /**
   * Records that an update was asked for while suspended; resume consumes it when the count
   * returns to zero.
   */
  private boolean _updateOnResume;
  /**
   * When true, queued updates are not scheduled as jobs but only recorded in _needsUpdate for
   * updateIfNecessary to build.
   */
  private boolean _updateSynchronously;
  private boolean _needsUpdate;
  /**
   * Serializes on-demand builds in updateIfNecessary between threads.
   */
  private Object _updateLock = new Object();

  private static Timer _documentBufferTimer;

  /**
   * Created on first use; holds at most one listener per file.
   */
  private List < DocumentListener > _documentListeners = null;

  public AbstractExternalEventAdapter( T model ) {
    assert model != null;
    _model = model;
    // One job per adapter, reused for every update; its family is the model's class name.
    _structureBuilderJob = new StructureBuilderJob( model );
  }

  /**
   * Subclasses register here the listeners defined below, each of which ends in queueModelUpdate.
   */
  public abstract void startListening();

  /**
   * Decides whether queueModelUpdate schedules a background job or only sets _needsUpdate for
   * updateIfNecessary.
   */
  final void setUpdateSynchronously( boolean updateSynchronously ) {
    this._updateSynchronously = updateSynchronously;
  }

  /**
   * A new updater is made for each update; subclasses can override this to change how a built root
   * is merged into the model.
   */
  protected BaseModelUpdater < T > getModelUpdater() {
    return new BaseModelUpdater < T >( this._model );
  }

  /**
   * Called on each schedule and build to get the rule, the work units and the build itself.
   */
  protected abstract AbstractStructureBuilder getStructureBuilder();

  public final T getModel() {
    return this._model;
  }
  
  public final boolean isDisposed() {
    return _disposed;
  }

  /**
   * Disposing each document listener removes its workspace and file buffer registrations; the
   * model is then dropped, and a job already running sees isDisposed or a null model and cancels.
   */
  protected void dispose() {
    this._disposed = true;
    if ( _documentListeners != null ) {
      for ( DocumentListener listener : _documentListeners ) {
        listener.dispose();
      }
    }
    this._model = null;
  }

  protected final boolean isSuspended() {
    return this._suspendCount > 0;
  }

  /**
   * Synchronized with resume and queueModelUpdate so the counter and _updateOnResume change
   * together. The build job also suspends while it builds.
   */
  protected final synchronized void suspend() {
    this._suspendCount++;
  }

  /**
   * Example: suspend twice, queue an update (sets the flag), resume once leaves the count at 1 and
   * does nothing; the second resume reaches 0 and queues exactly one update.
   */
  protected final synchronized void resume() {
    assert _suspendCount > 0 : "Can only resume a suspended event adapter"; //$NON-NLS-1$
    _suspendCount--;
    if ( _suspendCount == 0 && _updateOnResume ) {
      _updateOnResume = false;
      queueModelUpdate( "Resuming event adapter" ); //$NON-NLS-1$
    }
  }

  protected final synchronized void queueModelUpdate() {
    queueModelUpdate( null );
  }
  
  
  /**
   * Funnel for every change notification: it returns early after dispose, flags in synchronous
   * mode, defers while suspended, and otherwise cancels or schedules the job.
   */
  protected final synchronized void queueModelUpdate( String reason ) {
    if ( isDisposed() )
     return;
    
    // Checked before suspension, so a synchronous adapter records the need even while suspended,
    // and updateIfNecessary does not look at the suspend count.
    if ( _updateSynchronously ) {
      _needsUpdate = true; 
      return;
    }
    
    // The message is concatenated only when the debug option is on.
    if ( LoggingService.isOptionEnabled( CommonModelPlugin.getDefault(), "/debug" )) { //$NON-NLS-1$
      LoggingService.logDebug( CommonModelPlugin.getDefault(), "Queuing update of model [" + getModel() + "]" + (reason != null ? (" reason=[" + reason + "] ") : " ") + "suspended=" + isSuspended());
    }

    // While suspended the request is only remembered, and resume turns it into one scheduled job.
    if ( !isSuspended() ) {
      //
      // Make sure the job's name is in sync with the model
      //
      _structureBuilderJob.refreshName();
      
      // Example: a running job is cancelled, and its run discards the half-built root once it sees
      // the cancelled monitor. Its state is not WAITING, so it is queued again to rebuild with the
      // newer input. A WAITING job is left alone because it will already see the change.
      int state = _structureBuilderJob.getState();
      if ( state == Job.RUNNING || state == Job.SLEEPING ) {
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "Structure builder job is being interrupted for model: " + _model); //$NON-NLS-1$
        _structureBuilderJob.cancel();
      }
      if ( state != Job.WAITING ) {
        // only schedule the job if it's not waiting (otherwise it's already scheduled to run)
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "Scheduling structure build job: " + getModel() ); //$NON-NLS-1$
        // The job holds the builder's rule while it builds and updates. A rule can only be set on a
        // job that is neither scheduled nor running, so a running job is queued again with its own.
        if ( _structureBuilderJob.getState() == Job.NONE )
          _structureBuilderJob.setRule( getStructureBuilder().getRule() );
        // StructureBuildManager does the actual scheduling of the job.
        StructureBuildManager.getInstance().queueStructureBuild( _structureBuilderJob );
      }
    } else {
      // Picked up by resume when the last suspension ends.
      _updateOnResume = true;
    }
  }
  
  private StructureBuilderJob _structureBuilderJob;
  /**
   * A system job, hidden from the user, that builds a structure root off the UI thread and applies
   * it to the model.
   */
  class StructureBuilderJob extends Job {
    
    /**
     * Lets callers find, cancel or join every build job for models of one class through the job
     * manager's family queries.
     */
    private final String _family;
    
    public StructureBuilderJob( T model ) {
      super( _resourceLoader.resource( "model-structure-builder" ) ); //$NON-NLS-1$
      setUser( false );
      setSystem( true );
      _family = model.getClass().getName();
    }
    
    /**
     * Falls back to the generic name once dispose has dropped the model.
     */
    protected void refreshName() {
      T model = getModel();
      
      String name = null;
      if ( model == null )
        name = _resourceLoader.resource( "model-structure-builder" ); //$NON-NLS-1$
      else
        name = _resourceLoader.resource( "model-structure-builder-colon", model.toString() ); //$NON-NLS-1$
      
      setName( name );
    }
    
    public boolean belongsTo(Object family) {
      return family !=null && family.equals( _family );
    }
    
    String getFamily() {
      return _family;
    }
    
    /**
     * Each exit after suspend still goes through the finally blocks, which dispose an unapplied
     * root and resume. Cancellation and disposal are checked after the build and again under the
     * write lock, because either can happen while waiting for the lock.
     */
    protected IStatus run( IProgressMonitor monitor ) {

      // The platform is shutting down, so nothing is built.
      if ( !Platform.isRunning() )
        return Status.CANCEL_STATUS;
      
      if ( isDisposed() ) {
        return Status.CANCEL_STATUS; 
      }
      // The job was scheduled before a suspension began; the flag makes resume queue it again
      // instead of losing the request.
      if ( isSuspended() ) {
        _updateOnResume = true;
        return Status.CANCEL_STATUS;
      }
      
      int workUnits = getStructureBuilder().getWorkUnits() + 2;
      monitor.beginTask( getName(), workUnits );
      ModelStructureRoot root = new ModelStructureRoot();
      
      // Suspending during the build means that changes fired by the build or by applying it only
      // set _updateOnResume instead of cancelling this job. The matching resume in the finally
      // block then queues one follow-up if any arrived.
      suspend();
      try {
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "Starting structure build job: " + getModel() ); //$NON-NLS-1$
        getStructureBuilder().build( root, monitor );
        // Usually cancelled because queueModelUpdate saw a newer change; the stale root is thrown
        // away.
        if ( monitor.isCanceled() ) {
          LoggingService.logDebug( CommonModelPlugin.getDefault(), "StructureBuilder job for model (" + _model + ") cancelled after building" );  //$NON-NLS-1$//$NON-NLS-2$
          if ( !root.isDisposed() )
            root.dispose();
          return Status.CANCEL_STATUS;
        }
  
        assert root != null : "Didn't get back a structure root from the builder"; //$NON-NLS-1$
        
        // only look at the model if the job wasn't cancelled
        final T model = getModel();
        // dispose ran while the builder was working.
        if ( model == null || isDisposed() ) {
          LoggingService.logDebug( CommonModelPlugin.getDefault(), "Model was disposed after structure build" ); //$NON-NLS-1$
          root.dispose();
          return Status.CANCEL_STATUS;
        }
        
        // The write lock is held across the UI-thread update so readers never see a half-merged
        // model.
        model.writeLock();
        try {
          // check again for cancelation
          if ( monitor.isCanceled() ) {
            LoggingService.logDebug( CommonModelPlugin.getDefault(), "StructureBuilder job for model (" + model + ") cancelled after building" );  //$NON-NLS-1$//$NON-NLS-2$
            root.dispose();
            return Status.CANCEL_STATUS;
          }
          if ( isDisposed() ) {
            LoggingService.logDebug( CommonModelPlugin.getDefault(), "Model was disposed after structure build" ); //$NON-NLS-1$
            root.dispose();
            return Status.CANCEL_STATUS;
          }
  
          // syncExec blocks the job until the update has been applied on the UI thread. Without a
          // workbench or display the root is just disposed below, and the job still reports OK.
          if ( PlatformUI.isWorkbenchRunning() && !Display.getDefault().isDisposed() ) {
            Display.getDefault().syncExec( new Runnable() {
              public void run() {
                // The workbench can close between the syncExec call and this runnable running.
                if ( !PlatformUI.isWorkbenchRunning() )
                  return;
                updateModel( root, model, monitor );
              }
            } );
          }
        } finally {
          model.releaseWriteLock();
        }
      } finally {
        // Nested finally so resume runs even if disposing the root throws; the root is disposed
        // whether or not it was applied.
        try {
          if ( !root.isDisposed() )
            root.dispose();
        } finally {
          resume();
        }
      }
      // Only reached on the normal path; cancelled exits return earlier.
      monitor.done();
      
      return Status.OK_STATUS;
    }
    
    public boolean shouldSchedule() {
      // The job manager consults this before scheduling, so a disposed adapter or a closed
      // workbench prevents new builds.
      return super.shouldSchedule() && !isDisposed() && PlatformUI.isWorkbenchRunning();
    }

    public boolean shouldRun() {
      // Checked again just before running, because the adapter may be disposed while the job
      // waits.
      return super.shouldRun() && !isDisposed() && PlatformUI.isWorkbenchRunning();
    }
  }

  /**
   * Updates the model if necessary.
   * 
   * @return true iff the model was updated
   */
  final boolean updateIfNecessary() {
    // Only valid for an adapter switched to synchronous mode by setUpdateSynchronously.
    if ( !this._updateSynchronously ) {
      throw new IllegalStateException( "Can't update a non-synchronous model on demand" );  //$NON-NLS-1$
    } 
    // Nothing has been queued since the last build, so no work is done.
    if ( !_needsUpdate ) {
      return false;
    }
    AbstractStructureBuilder builder = getStructureBuilder();
    assert builder != null;
    
    ModelStructureRoot root = new ModelStructureRoot();
    IProgressMonitor monitor = new NullProgressMonitor();

    // hold the builder's scheduling rule (if any) and serialize on-demand builds
    ISchedulingRule rule = builder.getRule();
    
    // beginRule blocks until no job holding a conflicting rule is running, so this build cannot
    // overlap a background build that uses the same rule. endRule in the finally block is matched
    // only when a rule exists.
    try {
      if ( rule != null )
        Job.getJobManager().beginRule( rule, monitor );
      synchronized( _updateLock ) {
        // The flag is cleared before the build, so a change queued while it runs asks for the next
        // one. A failed build is not retried until another change calls queueModelUpdate().
        _needsUpdate = false;
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "Starting structure build job: " + getModel() ); //$NON-NLS-1$
        builder.build( root, monitor );
        assert root != null : "Didn't get back a structure root from the builder"; //$NON-NLS-1$
        
        // Unlike the background job, the update runs on the calling thread, with no UI-thread
        // hand-off and no suspend check.
        final AbstractComponentModel model = getModel();
        model.writeLock();
        try {
          updateModel( root, model, monitor );
        } finally {
          model.releaseWriteLock();
        }
      }
    } finally {
      // The root is disposed after it has been merged into the model.
      if ( !root.isDisposed() )
        root.dispose();
      if ( rule != null ) {
        Job.getJobManager().endRule( rule );
      }
    }
    // True once a build and update have run.
    return true;
  }   
  
  /**
   * The updater merges the root into the model, and the model events queued by that merge are
   * fired while the caller still holds the write lock.
   */
  private final void updateModel( ModelStructureRoot root, AbstractComponentModel model, IProgressMonitor monitor ) {
    BaseModelUpdater < T > modelUpdater = getModelUpdater();
    modelUpdater.updateModel( root, monitor );
    model.fireQueuedEvents();
  }

  /**
   * The timer is static, so one daemon thread serves the document listeners of every adapter. It
   * is created on first use, under the class's lock, and never cancelled here.
   */
  protected final Timer getDocumentBufferTimer() {
    Timer timer = null;
    synchronized ( AbstractExternalEventAdapter.class ) {
      if ( _documentBufferTimer == null ) {
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "Creating new DocumentBufferListenerTimer (" + getModel() + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        String timerName = "DocumentBufferListener"; //$NON-NLS-1$
        // A daemon thread, so it does not keep the JVM alive.
        timer = _documentBufferTimer = new Timer( timerName, true );
      } else {
        timer = _documentBufferTimer;
      }
    }
    assert timer != null;
    return timer;
  }

  /**
   * At most one listener per file: a second call for the same file is a no-op.
   */
  public final void startListeningToFileContents( IFile file ) {
    assert file != null;

    if ( _documentListeners != null ) {
      for ( DocumentListener listener : _documentListeners ) {
        if ( listener.getFile().equals( file ) )
          return;
      }
    }
    if ( _documentListeners == null ) {
      _documentListeners = new ArrayList < DocumentListener > ();
    }
    _documentListeners.add( new DocumentListener( this, file ) );
  }

  /**
   * Removes and disposes the listener for this file, which unhooks its document, workspace and
   * buffer registrations; an unknown file does nothing.
   */
  public final void stopListeningToFileContents( IFile file ) {
    assert file != null;

    if ( _documentListeners != null ) {
      for ( int i = 0; i < _documentListeners.size(); i++ ) {
        DocumentListener listener = _documentListeners.get( i );

        if ( listener.getFile().equals( file ) ) {
          _documentListeners.remove( listener );
          listener.dispose();
          return;
        }
      }
    }
  }

  /**
   * Delegates to the model, so it is only usable before dispose clears the model.
   */
  protected final void writeLock() {
    getModel().writeLock();
  }

  protected final void releaseWriteLock() {
    getModel().releaseWriteLock();
  }
  
  /**
   * Holds the adapter through a weak reference so workspace and Java model registrations do not
   * keep it alive; once it is collected, events are ignored.
   */
  protected static class WeakListener {
    
    WeakReference < AbstractExternalEventAdapter > _ref = null;
    
    protected WeakListener( AbstractExternalEventAdapter adapter ) {
      _ref = new WeakReference< AbstractExternalEventAdapter >( adapter );
    }
    
    protected AbstractExternalEventAdapter getEventAdapter() {
      return _ref.get();
    }
    
    /**
     * Drops the request when the adapter has been collected or disposed.
     */
    protected final void queueModelUpdate( String reason ) {
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter != null && !adapter.isDisposed() )
        adapter.queueModelUpdate( reason );
    }
  }
  
  /**
   * Queues an update for every resource change unless a subclass narrows isRelevant; the event is
   * put into the reason text for debug logs.
   */
  protected static class ResourceChangeListener extends WeakListener implements IResourceChangeListener {
    
    public ResourceChangeListener( AbstractExternalEventAdapter adapter ) {
      super( adapter );
    }
    
    public void resourceChanged( IResourceChangeEvent event )
    {
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;
      
      IResourceDelta delta = event.getDelta();
      if ( isRelevant( delta ) ) {     
        StringBuilder builder = new StringBuilder(); 
        builder.append( "ResourceChangeEvent [" ); //$NON-NLS-1$
        builder.append( event );
        builder.append( "]" ); //$NON-NLS-1$
        adapter.queueModelUpdate( builder.toString() );
      }
    }
    
    /**
     * Default accepts every delta; override it to filter.
     */
    protected boolean isRelevant( IResourceDelta event ) {
      return true;
    }
  }
 
  /**
   * Same pattern for Java model deltas: each relevant delta queues an update with the event as its
   * reason.
   */
  protected static class JavaChangeListener extends WeakListener implements IElementChangedListener {
      
      public JavaChangeListener( AbstractExternalEventAdapter eea ) {
          super( eea );
      }
      
      public void elementChanged( ElementChangedEvent event ) {
        AbstractExternalEventAdapter adapter = getEventAdapter();
        if ( adapter == null || adapter.isDisposed() )
          return;
        
        IJavaElementDelta delta = event.getDelta();
        if ( isRelevant( delta ) ) {
          StringBuilder builder = new StringBuilder(); 
          builder.append( "Java ElementChangeEvent [" ); //$NON-NLS-1$
          builder.append( event );
          builder.append( "]" ); //$NON-NLS-1$
          adapter.queueModelUpdate( builder.toString() );
        }
      }
      
      protected boolean isRelevant( IJavaElementDelta delta ) {
        return true;
      }
  }
  
  /**
   * Treats a delta as relevant only if the subclass's element appears somewhere in the delta tree;
   * a null element makes nothing relevant.
   */
  protected static abstract class JavaElementChangeListener extends JavaChangeListener {
    
    public JavaElementChangeListener( AbstractExternalEventAdapter adapter ) {
      super( adapter );
    }
    
    public abstract IJavaElement getRelevantElement();
    
    protected boolean isRelevant( IJavaElementDelta delta ) {
      IJavaElement elt = getRelevantElement();
      if ( elt == null )
        return false;
      return isRelevant( delta, elt );
    }
    
    /**
     * Depth-first search. Example: a project delta with a package child whose own child is the
     * compilation unit equal to elt returns true at the third level; a tree without it returns
     * false.
     */
    protected boolean isRelevant( IJavaElementDelta delta, IJavaElement elt ) {
      if ( delta.getElement().equals( elt ) )
        return true;
  
      IJavaElementDelta[] children = delta.getAffectedChildren();
      for ( IJavaElementDelta child : children ) {
        if ( isRelevant ( child, elt ) ) {
          return true;
        }
      }
      
      return false;
    }
  }

  
  /**
   * Refreshes the hierarchy on each change notification and queues an update only when the focus
   * type's supertypes differ or the hierarchy no longer exists.
   */
  protected static class TypeHierarchyListener extends WeakListener implements ITypeHierarchyChangedListener {

    private ITypeHierarchy _typeHierarchy;
    private IType _focusType;

    public TypeHierarchyListener( AbstractExternalEventAdapter adapter, ITypeHierarchy typeHierarchy ) {
      super( adapter );
      _typeHierarchy = typeHierarchy;
      _focusType = _typeHierarchy.getType();
      assert _focusType != null;
    }
    
    /**
     * Can be called more than once: a null hierarchy marks the listener as disposed.
     */
    public void dispose() {
      if ( !isDisposed() ) {
        _typeHierarchy.removeTypeHierarchyChangedListener( this );
        _typeHierarchy = null;
        _focusType = null;
      }
    }
    
    public boolean isDisposed() {
      return _typeHierarchy == null;
    }

    public void typeHierarchyChanged( ITypeHierarchy changedHierarchy ) {
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() || _typeHierarchy == null )
        return;

      assert changedHierarchy == _typeHierarchy;
      boolean changed = false;
      if ( _typeHierarchy.exists() ) {
        // Captured before refresh, since refresh replaces the hierarchy's contents.
        IType[] currentSuperTypes = _typeHierarchy.getAllSupertypes( _focusType );

        try {
          _typeHierarchy.refresh( null );
  
          IType[] newSuperTypes = _typeHierarchy.getAllSupertypes( _focusType );
          // Arrays.equals compares in order, so the same supertypes in a different order count as
          // a change.
          changed = !Arrays.equals( currentSuperTypes, newSuperTypes );
  
          if ( changed ) {
            LoggingService.logDebug( CommonModelPlugin.getDefault(), "**** TypeHierarchy changed from: \n" + printHierarchy( currentSuperTypes ) + " to: \n" + printHierarchy( newSuperTypes ) ); //$NON-NLS-1$ //$NON-NLS-2$
          }
        } catch ( JavaModelException jme ) {
          // A failed refresh is logged, changed stays false, and no update is queued.
          LoggingService.logException( CommonModelPlugin.getDefault(), jme );
          assert false: "Error refreshing type hierarchy"; //$NON-NLS-1$
        }
      } else {
        // A hierarchy that no longer exists always triggers a rebuild.
        changed = true;
        LoggingService.logDebug( CommonModelPlugin.getDefault(), "**** Type hierarchy is no longer valid (" + adapter.getModel() + ") **** " ); //$NON-NLS-1$//$NON-NLS-2$
      }
      if ( changed ) {
        queueModelUpdate( "TypeHierarchy changed" ); //$NON-NLS-1$
      }
  
      
    }
    
    /**
     * Debug text only: each type is prefixed with an arrow, and "<EMPTY>" marks an empty array.
     */
    private String printHierarchy( IType[] types ) {
      StringBuilder sb = new StringBuilder();
      if ( types.length == 0 )
        sb.append( "<EMPTY>" ); //$NON-NLS-1$
      for ( IType type : types ) {
        sb.append( " ->" ).append( type.getFullyQualifiedName() ); //$NON-NLS-1$
      }
      return sb.toString();
    }
  }
  
  /**
   * Reacts to another model in two steps: a relevant event arms a flag, and the next
   * ModelUpdateFinished from that model queues one update. Example: three relevant events during
   * one update of the other model produce a single rebuild when it finishes.
   */
  protected static abstract class ExternalModelListener extends WeakListener implements IModelListener {
    
    public ExternalModelListener( AbstractExternalEventAdapter adapter ) {
      super( adapter );
    }
    
    
    private boolean _queueUpdateWhenFinished;

    public void modelChanged(ModelEvent event) {
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;

      if ( _queueUpdateWhenFinished && event.getType() == ModelEvent.Type.ModelUpdateFinished ) {
        _queueUpdateWhenFinished = false;
        StringBuilder builder = new StringBuilder();
        builder.append( "External model changed: " ); //$NON-NLS-1$
        builder.append( event.getModel() );
        queueModelUpdate( builder.toString() );
      } else if ( isRelevant( event ) ) {
        _queueUpdateWhenFinished = true;
      }
    }
    
    protected abstract boolean isRelevant( ModelEvent event );
    
  } 

  protected static class DocumentListener extends WeakListener implements IDocumentListener, IResourceChangeListener, IFileBufferListener {

    /**
     * Coalescing window in milliseconds. Each edit cancels the pending task and schedules a new
     * one, so edits at 0, 100 and 200 ms give a single update at about 450 ms.
     */
    private static long DOC_CHANGE_COALESCE_INTERVAL = 250;

    IFile _file;
    IDocument _doc;
    Timer _timer;
    TimerTask _currentTask;
    boolean _disposed = false;

    protected DocumentListener( AbstractExternalEventAdapter eea, IFile file ) {
      super( eea );
      assert file != null;

      _file = file;

      // Workspace deltas catch adds, deletes and saved content, and buffer events catch editors
      // opening and closing the file. A buffer that is already open is hooked at once.
      ResourcesPlugin.getWorkspace().addResourceChangeListener( this, IResourceChangeEvent.POST_CHANGE );
      ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
      bufferManager.addFileBufferListener( this );
      startListeningIfBufferExists();
    }

    /**
     * Only attaches to a buffer that is already connected; the file must exist first.
     */
    private void startListeningIfBufferExists() {
      ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
      if ( _file.exists() ) {
        ITextFileBuffer buffer = bufferManager.getTextFileBuffer( _file.getFullPath() );
        if ( buffer != null ) {
          startListeningToBuffer( buffer );
        }
      }
    }

    /**
     * The flag is set first so callbacks that arrive during teardown return early.
     */
    synchronized void dispose() {
      _disposed = true;

      if ( isListeningToBuffer() ) {
        stopListeningToBuffer();
      }
      ResourcesPlugin.getWorkspace().removeResourceChangeListener( this );
      ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
      bufferManager.removeFileBufferListener( this );
    }

    public IFile getFile() {
      return _file;
    }

    /**
     * The document and the timer are set and cleared together, so both must be present.
     */
    private boolean isListeningToBuffer() {
      return _doc != null && _timer != null;
    }

    /**
     * The task runs on the shared timer thread and goes through WeakListener.queueModelUpdate,
     * which checks the adapter again at fire time.
     */
    public synchronized void documentChanged( DocumentEvent event ) {
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;
      
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          queueModelUpdate( "documentChanged(" + _file + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      };

      // Cancelling the previous pending task is what merges a burst of edits into one update.
      if ( _currentTask != null ) {
        _currentTask.cancel();
      }

      _timer.schedule( task, DOC_CHANGE_COALESCE_INTERVAL );

      _currentTask = task;
    }

    public void documentAboutToBeChanged( DocumentEvent event ) {
    }

    /**
     * Returns early if a document is already attached, so a second buffer for the same file cannot
     * register twice.
     */
    private synchronized void startListeningToBuffer( ITextFileBuffer buffer ) {
      assert _file.exists();
      assert buffer != null;

      if ( isListeningToBuffer() ) {
        // already listening via another buffer
        return;
      }

      _doc = buffer.getDocument();
      assert _doc != null;
      _doc.addDocumentListener( this );
      _timer = getEventAdapter().getDocumentBufferTimer();
    }

    /**
     * Cancels any pending coalesced update so none fires after detaching from the document.
     */
    private synchronized void stopListeningToBuffer() {
      if ( !isListeningToBuffer() ) {
        return;
      }
      if ( _currentTask != null ) {
        _currentTask.cancel();
      }

      _currentTask = null;
      _timer = null;
      _doc.removeDocumentListener( this );
      _doc = null;
    }

    public void resourceChanged( IResourceChangeEvent event ) {
      if ( _disposed ) {
        return;
      }
      
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;

      IResourceDelta delta = event.getDelta();
      handleDelta( delta );

    }

    /**
     * Walks the whole delta tree recursively, but only entries for this file act. An add attaches
     * a buffer if one exists, a removal detaches, and a change with the CONTENT flag (as on save)
     * queues an update; other resources are only descended into.
     */
    private void handleDelta( IResourceDelta delta ) {
      int kind = delta.getKind();

      IResource res = delta.getResource();
      if ( res != null ) {

        if ( ( kind & IResourceDelta.ADDED ) > 0 && res.equals( _file ) ) {
          if ( !isListeningToBuffer() ) {
            startListeningIfBufferExists();
          }
          queueModelUpdate( "File Added: " + _file ); //$NON-NLS-1$
        } else if ( ( kind & IResourceDelta.REMOVED ) > 0 && res.equals( _file ) ) {
          if ( isListeningToBuffer() ) {
            stopListeningToBuffer();
          }
          queueModelUpdate( "File Removed: " + _file ); //$NON-NLS-1$
        } else if ( ( kind & IResourceDelta.CHANGED ) > 0 ) {
          if ( ( delta.getFlags() & IResourceDelta.CONTENT ) > 0 ) {
            if ( res.equals( _file ) ) {
              queueModelUpdate( "File Changed: " + _file ); //$NON-NLS-1$
            }
          }
        }
      }
      for ( IResourceDelta child : delta.getAffectedChildren() ) {
        handleDelta( child );
      }
    }

    public void bufferContentAboutToBeReplaced( IFileBuffer buffer ) {
    }

    public void bufferContentReplaced( IFileBuffer buffer ) {
    }

    /**
     * Matches buffers by full workspace path; a text buffer opened on this file gets the document
     * listener attached.
     */
    public void bufferCreated( IFileBuffer buffer ) {
      if ( _disposed ) {
        return;
      }      
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;

      if ( buffer instanceof ITextFileBuffer ) {
        if ( buffer.getLocation().equals( _file.getFullPath() ) ) {
          // a buffer was opened on our file: hook up the document listener
          if ( _file.exists() ) {
            startListeningToBuffer( (ITextFileBuffer) buffer );
          }
        }
      }
    }

    /**
     * Detaches from the closing buffer. An update is queued only if the buffer was dirty, because
     * its unsaved edits may have shaped the model and the saved file now differs.
     */
    public synchronized void bufferDisposed( IFileBuffer buffer ) {
      if ( _disposed ) {
        return;
      }      
      AbstractExternalEventAdapter adapter = getEventAdapter();
      if ( adapter == null || adapter.isDisposed() )
        return;

      if ( buffer instanceof ITextFileBuffer ) {
        if ( buffer.getLocation().equals( _file.getFullPath() ) ) {
          if ( _file.exists() ) {
            if ( isListeningToBuffer() ) {
              stopListeningToBuffer();
            }
            if ( buffer.isDirty() ) {
              queueModelUpdate( "Buffer was disposed while dirty: " + buffer.getLocation() ); //$NON-NLS-1$
            }
          }
        }
      }
    }

    /**
     * The remaining buffer callbacks are not needed here and are ignored.
     */
    public void stateChanging( IFileBuffer buffer ) {
    }

    public void dirtyStateChanged( IFileBuffer buffer, boolean isDirty ) {
    }

    public void stateValidationChanged( IFileBuffer buffer, boolean isStateValidated ) {
    }

    public void underlyingFileMoved( IFileBuffer buffer, IPath path ) {
    }

    public void underlyingFileDeleted( IFileBuffer buffer ) {
    }

    public void stateChangeFailed( IFileBuffer buffer ) {
    }
  }

}
