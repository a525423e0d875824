/*
 * A model whose structure builder turns the public items list into ItemObjects, nesting each
 * Item's children under its object and making a SubItemObject from any name that starts with sub.
 * Tests change the items through set, which queues an update on the Adapter. Each builder run
 * releases a builds permit, and the Recorder listener collects events and releases its own permit
 * at each ModelUpdateFinished. The volatile fields valid, readOnly, allowEdits, rule and gate
 * steer the next build or edit from the test thread.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.AbstractComponentModel;
import com.bea.workshop.common.model.AbstractExternalEventAdapter;
import com.bea.workshop.common.model.AbstractModelObject;
import com.bea.workshop.common.model.AbstractStructureBuilder;
import com.bea.workshop.common.model.ChildUpdateSet;
import com.bea.workshop.common.model.IComponentModel;
import com.bea.workshop.common.model.IModelListener;
import com.bea.workshop.common.model.IModelObject;
import com.bea.workshop.common.model.ModelEditException;
import com.bea.workshop.common.model.ModelEvent;
import com.bea.workshop.common.model.ModelStructureRoot;
import com.bea.workshop.common.model.ValidationResult;
import com.bea.workshop.common.ui.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jdt.core.ITypeHierarchy;

/**
 * Test fixture: a model of named items, built from the list of {@link Item}s
 * the test sets, with a {@link Recorder} of its events.
 */
public class ItemModel extends AbstractComponentModel<Object> {

	public ItemModel(Object artifact, boolean synchronous) {
		super(artifact, synchronous);
		// Field initializers have already run, so rec is not null; registering it in the
		// constructor lets the recorder see the very first update's events.
		addListener(rec);
	}

	/** A model with these items, activated. */
	public static ItemModel of(boolean synchronous, Item... items) {
		ItemModel model = new ItemModel(null, synchronous);
		// The items are set before activation, so the first build already sees them.
		model.items = Arrays.asList(items);
		model.activateEventAdapter();
		return model;
	}

	/** Sets the items the next build returns and queues an update. */
	public void set(Item... items) {
		// The list is replaced before the update is queued, so the build reads the new items.
		this.items = Arrays.asList(items);
		adapter().queue();
	}

	@Override
	protected AbstractExternalEventAdapter createExternalEventAdapter() {
		return new Adapter(this);
	}

	@Override
	public IStatus validateEdit() {
		// Edits are refused by the base class unless a test sets allowEdits.
		return allowEdits ? Status.OK_STATUS : super.validateEdit();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	public Adapter adapter() {
		// The cast holds because createExternalEventAdapter always returns an Adapter.
		return (Adapter) _eventAdapter;
	}

	/** Waits for a build, and checks that no second one follows. */
	public void awaitOneBuild() throws InterruptedException {
		// One permit must come within 10 seconds and none in the next 800 ms, so a change that
		// builds twice fails the check.
		await(builds);
		assertQuiet(builds);
	}

	static void await(Semaphore semaphore) throws InterruptedException {
		assertTrue("nothing happened", semaphore.tryAcquire(10, TimeUnit.SECONDS));
	}

	static void assertQuiet(Semaphore semaphore) throws InterruptedException {
		assertFalse("something happened", semaphore.tryAcquire(800, TimeUnit.MILLISECONDS));
	}

	public final Recorder rec = new Recorder();
	public volatile List<Item> items = new ArrayList<Item>();
	/**
	 * valid and readOnly are copied onto the root at each build; allowEdits switches validateEdit.
	 */
	public volatile boolean valid = true, readOnly, allowEdits;
	public volatile ISchedulingRule rule;
	/** A permit for each build. */
	public final Semaphore builds = new Semaphore(0);
	/** While set, the builder waits for it. */
	public volatile CountDownLatch gate;

	/** The adapter, which registers the listener classes as a caller would. */
	public static class Adapter extends AbstractExternalEventAdapter<ItemModel> {

		Adapter(ItemModel model) {
			super(model);
		}

		@Override
		public void startListening() {
		}

		public void queue() {
			queueModelUpdate("test");
		}

		public void pause() {
			suspend();
		}

		public void unpause() {
			resume();
		}

		public boolean paused() {
			return isSuspended();
		}

		public void listenTo(ITypeHierarchy hierarchy) {
			// The listener is given the hierarchy as well as the adapter; OutsideChangeTest shows
			// that only supertype changes queue a build.
			hierarchy.addTypeHierarchyChangedListener(new TypeHierarchyListener(this, hierarchy));
		}

		/** Updates after the other model's updates that add an object. */
		public void listenTo(IComponentModel other) {
			other.addListener(new ExternalModelListener(this) {
				@Override
				protected boolean isRelevant(ModelEvent event) {
					// Only Added events count, so an update that merely changes values in the
					// other model queues nothing here.
					return event.getType() == ModelEvent.Type.Added;
				}
			});
		}

		@Override
		protected AbstractStructureBuilder getStructureBuilder() {
			return _builder;
		}

		private final AbstractStructureBuilder _builder = new AbstractStructureBuilder() {
			@Override
			public void build(ModelStructureRoot root, IProgressMonitor monitor) {
				ItemModel model = getModel();
				try {
					// gate lets a test hold a build open; an interrupt just ends the wait and the
					// build goes on.
					if (model.gate != null) {
						model.gate.await();
					}
				} catch (InterruptedException e) {
				}
				// The permit is released once the gate opens, one per build, before the structure
				// is filled in.
				model.builds.release();
				root.setValidState(model.valid);
				root.setReadOnly(model.readOnly);
				// The update set pairs the model's ItemObjects, found by class, with the current
				// items through isMatch; new items are made by create with no parent.
				root.getUpdateSets().add(new ChildUpdateSet<ItemObject, ItemModel, Item>(
						model.getModelObjectsByClass(ItemObject.class), model.items,
						(m, item) -> ItemObject.create(m, null, item)));
			}

			@Override
			public ISchedulingRule getRule() {
				// null unless a test sets rule.
				return getModel().rule;
			}
		};
	}

	/** The structure of an item. */
	public static class Item {

		public Item(String name, String value, Item... children) {
			this.name = name;
			this.value = value;
			// Varargs children are wrapped as a fixed-size list; with no children it is empty.
			this.children = Arrays.asList(children);
		}

		public final String name, value;
		public final List<Item> children;
		/**
		 * update copies veto into the object, where vetoRemoval reports it.
		 */
		public boolean veto;
	}

	/** An item; one whose name starts with "sub" is a {@link SubItemObject}. */
	public static class ItemObject extends AbstractModelObject<ItemModel, Item> {

		static ItemObject create(ItemModel model, IModelObject parent, Item item) {
			// The prefix alone decides the class: sub1 gives a SubItemObject and a gives an
			// ItemObject.
			return item.name.startsWith("sub") ? new SubItemObject(model, parent, item)
					: new ItemObject(model, parent, item);
		}

		ItemObject(ItemModel model, IModelObject parent, Item item) {
			super(model, parent);
			// _id is fixed before update and never changes; isMatch compares it with item names,
			// so an item keeps its object only while its name stays the same.
			_id = item.name;
			update(item);
		}

		@Override
		protected void update(Item item) {
			// A changed value shows up as an Updated event such as Updated:a:value:1>2.
			_value.setValue(item.value);
			_veto = item.veto;
		}

		@Override
		protected boolean isMatch(Item item) {
			return item.name.equals(_id);
		}

		@Override
		protected List<ChildUpdateSet> getChildUpdateSets(Item item) {
			// The child list is rebuilt from getChildren on each call; the cast holds because
			// every child is made by create.
			List<ItemObject> children = new ArrayList<ItemObject>();
			for (IModelObject child : getChildren()) {
				children.add((ItemObject) child);
			}
			// Nested items are matched the same way, with this object as the parent of new ones.
			return Collections.singletonList(new ChildUpdateSet<ItemObject, ItemModel, Item>(children, item.children,
					(m, child) -> create(m, this, child)));
		}

		@Override
		protected boolean vetoRemoval() {
			return _veto;
		}

		public String value() {
			return _value.getValue();
		}

		public IStatus request(String value) {
			// Goes through the attribute: EditTest shows CANCEL_STATUS for an unchanged value, an
			// exception for an empty one, and an error status when edits are refused or fail.
			return _value.requestSetValue(value);
		}

		@Override
		public String toString() {
			// Returns the name, so lists print as [a, sub2, sub3].
			return _id;
		}

		/** Where updateArtifact ran: on the UI thread, and whether the adapter was suspended. */
		public volatile String editedOn;

		private final String _id;
		private boolean _veto;
		private final Attribute<String> _value = new Attribute<String>("value") {
			@Override
			public ValidationResult<String> validate(String value) {
				// An empty value is an Error with the message empty value; any other value is Ok.
				return new ValidationResult<String>(value.isEmpty() ? ValidationResult.Result.Error
						: ValidationResult.Result.Ok, "empty value", value);
			}

			@Override
			protected void updateArtifact(String value) throws ModelEditException {
				// The value fail is a scripted failure, thrown before anything is changed.
				if (value.equals("fail")) {
					throw new ModelEditException("cannot edit");
				}
				ItemModel model = getModel();
				// Records whether this ran on the UI thread and whether the adapter was suspended
				// at the time.
				editedOn = "ui=" + ThreadUtil.isMainDisplayThread() + " suspended=" + model.adapter().paused();
				// Copies the items, puts a new Item with the edited value and no children in place
				// of this name, and sets the list back, which queues the update that answers the
				// request.
				List<Item> items = new ArrayList<Item>(model.items);
				items.replaceAll(item -> item.name.equals(_id) ? new Item(_id, value) : item);
				model.set(items.toArray(new Item[0]));
			}
		};
	}

	public static class SubItemObject extends ItemObject {
		SubItemObject(ItemModel model, IModelObject parent, Item item) {
			super(model, parent, item);
		}
	}

	/** Records a model's events; await() waits for the end of an update. */
	public static class Recorder implements IModelListener {

		public void modelChanged(ModelEvent event) {
			// events is copy-on-write, so take can iterate while the model's thread adds to it.
			events.add(event);
			if (event.getType() == ModelEvent.Type.ModelUpdateFinished) {
				// One permit per finished update, so each await consumes exactly one update.
				_finished.release();
			}
		}

		public void await() throws InterruptedException {
			ItemModel.await(_finished);
		}

		public void assertQuiet() throws InterruptedException {
			ItemModel.assertQuiet(_finished);
		}

		/** The events so far, as "Started Added:a Updated:a:value:1>2 Finished", and forgets them. */
		public String take() {
			StringBuilder sb = new StringBuilder();
			for (ModelEvent e : events) {
				// The ModelUpdate part is removed from type names, so ModelUpdateFinished reads
				// Finished.
				sb.append(sb.length() > 0 ? " " : "").append(e.getType().toString().replace("ModelUpdate", ""));
				if (e.getSource() != null) {
					sb.append(":").append(e.getSource());
				}
				if (e.getProperty() != null) {
					sb.append(":").append(e.getProperty()).append(":").append(e.getOldValue()).append(">")
							.append(e.getNewValue());
				}
			}
			// Cleared so the next take starts empty.
			events.clear();
			return sb.toString();
		}

		public final List<ModelEvent> events = new CopyOnWriteArrayList<ModelEvent>();
		private final Semaphore _finished = new Semaphore(0);
	}
}
