/*
 * Checks the Java side's calls into the engine stub. DebugLogger writes to the engine only between
 * the STARTUP and NO_MORE_INPUT phases and to logcat otherwise. I18N.translate goes through the
 * engine. NNGThread runs the engine's functor on a named thread and keeps frame pointers only for
 * threads still alive. Each test starts from a reset journal.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.program.ProgramPhases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Logging, translation and the engine's own threads through NNG. */
@RunWith(RobolectricTestRunner.class)
public class EngineFacadeTest {

	@Before
	public void setUp() {
		Engine.reset();
	}

	/**
	 * True when any logcat line under the app's tag contains the text.
	 */
	private static boolean logcatHas(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.logcat_tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void debugLoggerWritesToTheEngineOnlyWhileItRuns() {
		DebugLogger.init();
		DebugLogger.D3("T", "before");
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.STARTUP.ordinal());
		DebugLogger.D3("T", "during");
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.NO_MORE_INPUT.ordinal());
		DebugLogger.D3("T", "after");

		assertTrue(logcatHas("before"));
		assertTrue(logcatHas("after"));
		assertTrue(Engine.journal().contains("NNG.log(3, T, during)"));
		// Only the during line reached the engine; before and after went to logcat alone.
		assertEquals(1, Engine.journal().size());
	}

	@Test
	public void translatesThroughTheEngine() {
		assertEquals("Downloading content", I18N.translate("Downloading content"));
		assertTrue(Engine.journal().contains("NNG.I18N(Downloading content)"));
	}

	@Test
	public void nngThreadRunsTheEngineFunctorOnItsNamedThread() throws Exception {
		// Name and priority are set before start, and the engine's functor call is journaled under
		// the thread's name.
		NNGThread thread = new NNGThread(0);
		thread.setName("route planner");
		thread.setThreadPriority(10);
		thread.start(42);
		thread.join();
		assertNotNull(Engine.await("NNG.callFunctor(route planner)", 10000));
		// the priority set before start lands on the engine's thread, not on the one that started it
		assertEquals(0, android.os.Process.getThreadPriority(android.os.Process.myTid()));

		Thread dead = new Thread(new Runnable() {
			@Override
			public void run() {
				NNGThread.SaveFramePointer(7);
			}
		});
		dead.start();
		dead.join();
		// The ended thread's pointer 7 is gone from the list: only this thread's id paired with 9
		// remains.
		NNGThread.SaveFramePointer(9);
		assertEquals(java.util.Arrays.toString(new long[] { Thread.currentThread().getId(), 9 }),
				java.util.Arrays.toString(NNGThread.GetFramePointers()));
	}
}
