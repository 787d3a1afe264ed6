package com.cyvotor.program;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the phase reported by the engine and runs tasks registered for a phase when that phase is
 * reported.
 */
public class ProgramPhases
{
	private class NNGInterface
	{
		public NNGInterface()
		{
			// The functor is bound by method name, so renaming syncPhase breaks the engine
			// callback.
			AndroidGo.getInstance().registerFunctor("android.program_phases.sync", this, "syncPhase");
			
		}
		public void syncPhase(int code) {
			try {
				// fromCode throws for an unknown code. Catching it here keeps the exception from
				// reaching the engine caller and leaves the current phase unchanged.
				ProgramPhases.this.syncPhase(Phase.fromCode(code));
			}
			catch(RuntimeException e) {
				Application.D1("ProgramPhases", "Exception while synchronizing phase.", e);
			}
		}
	}
	
	private static class Task implements Comparable<Task>
	{
		public Task(Runnable task, int order, boolean callAlways)
		{
			this.task = task;
			this.order = order;
			this.callAlways = callAlways;
		}
		
		@Override
		public int compareTo(Task another)
		{
			return order - another.order;
		}

		public Runnable task;
		public int order;
		public final boolean callAlways; 
	}
	
	public static synchronized ProgramPhases getInstance() {
		if (sInstance == null) {
			sInstance = new ProgramPhases();
			// When the engine stops, the next getInstance builds a fresh instance at NOT_STARTED
			// with no tasks and registers the functor again.
			ServerRunner.addEngineStoppedCallback(new Runnable() {
				@Override
				public void run() {
					sInstance = null;
				}
			});
		}
		return sInstance;
	}
	
	/**
	 * Get the actual program phase.
	 * @return The actual phase.
	 */
	public synchronized Phase getPhase() {
		return mPhase;
	}
	
	/**
	 * Wait for a program phase.
	 * The task is started immediately, if requested phase is not in future.
	 * @param phase The program phase we are waiting for the completion
	 * @param callAlways The task is kept and called each time the phase is reached (true),
	 * 		  or only once (false).
	 * @param task The task
	 */
	public void waitForPhase(Phase phase, boolean callAlways, Runnable task) {
		waitForPhase(phase, callAlways, 100, task);
	}
	
	/**
	 * Wait for a program phase.
	 * The task is started immediately, if requested phase is not in future.
	 * @param phase The program phase we are waiting for the completion
	 * @param callAlways The task is kept and called each time the phase is reached (true),
	 * 		  or only once (false).
	 * @param order The higher the value, the later is the task performed.
	 * 		  If some task has the same time, they are done in sequence registered.
	 * @param task The task
	 */
	public void waitForPhase(Phase phase, boolean callAlways, int order, Runnable task) {
		boolean immediate;
		// Checked and added under the tasks' lock, which syncPhase takes after setting the phase:
		// a phase reported meanwhile is either seen here as reached or finds the task.
		synchronized (mTasks) {
			synchronized (this) {
				// Compared by code, so a phase already passed counts as reached.
				immediate = mPhase.getCode() >= phase.getCode();
			}
			if (!immediate) {
				addTask(phase, task, order, callAlways);
			}
		}
		
		if (immediate) {
			// A repeating task for a passed phase runs again only when that exact phase is
			// reported again.
			if (callAlways) // if we would run it by schedule, run it also now
				addTask(phase, task, order, callAlways);
			task.run();
		}
	}
	
	private void addTask(Phase phase, Runnable task, int order, boolean callAlways) {
		synchronized (mTasks) {
			mTasks.get(phase).add(new Task(task, order, callAlways));
		}
	}
	
	private ProgramPhases() {
		for (Phase phase: Phase.values()) {
			mTasks.put(phase, new ArrayList<Task>());
		}
	}
	
	private void syncPhase(Phase phase) {
		Application.D4("ProgramPhases", "Program phase reached: " + phase.toString());
		synchronized (this) {
			mPhase = phase;	
		}
		
		List<Task> toBeRun = null;
		synchronized (mTasks) {
			// Only tasks for exactly this phase run. A skipped phase's tasks stay waiting.
			List<Task> tasks = mTasks.get(phase);
			if (tasks != null) {
				// Runs a copy outside the lock, so tasks may register new tasks without changing
				// the list being run.
				toBeRun = new ArrayList<Task>(tasks);
				// remove those from tasks that are not to be called always
				for (int i = tasks.size() - 1; i >= 0; i--) {
					if (!tasks.get(i).callAlways)
						tasks.remove(i);
				}
			}
		}
		if (toBeRun != null) {
			// Sorting is stable, so tasks with equal order keep their registration order.
			Collections.sort(toBeRun);
			runTasks(toBeRun);
		}
	}
	
	private void runTasks(List<Task> tasks) {
		for (Task task: tasks) {
			task.task.run();
		}
	}
	
	private static ProgramPhases sInstance = null;
	private Phase mPhase = Phase.NOT_STARTED;
	/**
	 * Created during construction, so every instance registers the sync functor.
	 */
	private NNGInterface mInterface = new NNGInterface();
	
	private Map<Phase, List<Task>> mTasks = new HashMap<Phase, List<Task>>();
	
	/**
	 * Phases are ordered by code, not by declaration position.
	 */
	public enum Phase
	{
		NOT_STARTED(0),
		PREINIT(10),
		FILESYSINIT(20),
		CONFIG_READY(30),
		STARTUP(40),
		LANGUAGE_READY(50),
		CONTENT_READY(60),
		PREPARE_FOR_UI(70),
		UI_READY(80),
		RUNNING(90),
		CLOSE_SIGNAL(100),
		NO_MORE_INPUT(110);

		private Phase(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public static Phase fromCode(int code) {
			for (Phase phase: Phase.values()) {
				if (phase.mCode == code)
					return phase;
			}
			throw new RuntimeException(String.format("No phase exists for code: %d", code));
		}
		
		private final int mCode;
	}
}
