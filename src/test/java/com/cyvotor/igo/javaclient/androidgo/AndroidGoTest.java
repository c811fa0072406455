/*
 * Exercises the Java-to-engine bridge directly through Application, AndroidGo, IgoModel and
 * SysConfig, without starting an activity. Each test begins from a reset engine. Results are read
 * from functor return lists and from entries in Engine.journal(). Engine.failing makes the named
 * engine calls fail, which drives the fallback paths.
 */
package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.address.StructuredAddress;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.program.ProgramPhases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The bridge between Java and the engine: functors, calls, models, sysconfig. */
@RunWith(RobolectricTestRunner.class)
public class AndroidGoTest {

	@Before
	public void setUp() {
		Engine.reset();
	}

	@Test
	public void engineRunsApplicationFunctorsByName() throws Exception {
		// Functors must be registered before the engine can run them by name. An unregistered name
		// returns an empty list, as no.such.functor shows below.
		Application.anApplication.registerApplicationFunctors();
		// The size is set first, so getSurfaceSize has values to return: width 320, height 480 and
		// true.
		Application.anApplication.surfaceSizeChanged(0, 320, 480);

		assertEquals(Arrays.asList(320, 480, true), Engine.callFunctor("android.getSurfaceSize"));
		assertEquals(Arrays.asList(Config.packageName), Engine.callFunctor("android.getPackageName"));
		// an engine int reaches a boolean parameter: the shutdown block registers its receiver
		assertTrue(Engine.callFunctor("android.setShutdownBlock", 1).isEmpty());
		assertFalse(Shadows.shadowOf(Application.anApplication).getReceiversForIntent(new Intent(Intent.ACTION_SHUTDOWN)).isEmpty());
		assertTrue(Engine.callFunctor("no.such.functor", "x").isEmpty());
		// The offset is given in minutes and becomes the default zone's raw offset in
		// milliseconds. For example, 60 gives 60 × 60,000 = 3,600,000, and -300 gives -18,000,000.
		Engine.callFunctor("android.sendCurrentTimeZone", 60);
		assertEquals(3600000, TimeZone.getDefault().getRawOffset());
		Engine.callFunctor("android.sendCurrentTimeZone", -300);
		assertEquals(-18000000, TimeZone.getDefault().getRawOffset());

		// the free memory that the engine asks for: MemFree in bytes, at most Integer.MAX_VALUE
		String memFree = new String(Files.readAllBytes(Paths.get("/proc/meminfo"))).replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1");
		// The regex keeps only the MemFree figure in kB, and shifting it left by 10 multiplies it
		// by 1024 to get bytes. The tolerance of 64 << 20, which is 64 MiB, absorbs the change in
		// free memory between the file read and the call.
		assertEquals(Math.min(Long.parseLong(memFree) << 10, Integer.MAX_VALUE), Application.freeMemory(), 64 << 20);
	}

	@Test
	public void callsReachTheEngineAndCallbacksHearItsAnswer() throws Exception {
		// The GUI surface is created first, so the size change that follows reaches the engine as
		// a surface_size_changed entry.
		Application.anApplication.onGuiSurfaceCreated();
		Application.anApplication.surfaceSizeChanged(0, 320, 480);
		assertTrue(Engine.journal().contains("android.surface_size_changed(0, 320, 480)"));

		// With the resolving call failing, the resolver falls back to the no-coordinates message
		// box. The null region still shows up in the journal as an empty field between commas.
		Engine.failing.add("other.android.start_structured_address_resolving");
		AddressResolver.getResolver().jumpToAddressSelective(new StructuredAddress("HU", null, "Budapest", "Fo utca 1", "1011"), "Fo utca 1, Budapest");
		assertNotNull(Engine.await("ui:sc_ShowNoGcoorMessageBox()", 10000));
		assertTrue(Engine.journal().contains("other.android.start_structured_address_resolving(HU, , Budapest, Fo utca 1, 1011, Fo utca 1, Budapest)"));

		final List<Boolean> results = new ArrayList<Boolean>();
		// Two tasks are started, so finishing the first leaves results empty. The outer callback
		// reports once, after both tasks have completed and end() has run. It reports false
		// because the second call names a function listed in Engine.failing.
		Batch batch = new Batch(new AndroidGo.IActionSucceeded() {
			@Override
			public void actionSucceeded(String action, boolean result) {
				results.add(result);
			}
		});
		AndroidGo.IActionSucceeded task = new AndroidGo.IActionSucceeded() {
			@Override
			public void actionSucceeded(String action, boolean result) {
				batch.taskCompleted(result);
			}
		};
		batch.startTask();
		batch.startTask();
		// The extra arguments are passed through to the engine and journalled as "[1, 2], null,
		// 7".
		AndroidGo.getInstance().callIgo("a.task", task, new byte[] { 1, 2 }, null, 7L);
		assertTrue(results.isEmpty());
		AndroidGo.getInstance().callIgo("other.android.start_structured_address_resolving", task);
		batch.end();
		assertEquals(Arrays.asList(false), results);
		assertTrue(Engine.journal().contains("a.task([1, 2], null, 7)"));
	}

	@Test
	public void modelValuesOfEveryTypeRoundTripThroughTheEngine() {
		// Each typed getter names a value by its key. set writes the value through the engine and
		// get reads it back, so every assertion below is a full round trip.
		IgoModel<?> root = IgoModel.ROOT_MODEL;
		root.getIntModel("a.int").set(-5);
		root.getBoolModel("a.bool").set(true);
		root.getQwordModel("a.qword").set(1L << 40);
		root.getDoubleModel("a.double").set(2.5);
		root.getStringModel("a.wide").set("árvíztűrő");
		root.getCStringModel("a.c").set("plain");
		root.getDateModel("a.date").set(new DateType(2024, 12, 25));
		root.getTimeModel("a.time").set(new TimeType(13, 14, 15, 16));
		// Both coordinates are exact in binary (19.0390625 is 19 + 5/128), which is why the
		// comparisons below can use a delta of 0.
		root.getGcoorModel("a.gcoor").set(new GCoor(47.5, 19.0390625));

		assertEquals(Integer.valueOf(-5), root.getIntModel("a.int").get());
		assertEquals(Boolean.TRUE, root.getBoolModel("a.bool").get());
		assertEquals(Long.valueOf(1L << 40), root.getQwordModel("a.qword").get());
		assertEquals(2.5, root.getDoubleModel("a.double").get(), 0);
		assertEquals("árvíztűrő", root.getStringModel("a.wide").get());
		assertEquals("plain", root.getCStringModel("a.c").get());
		DateType date = root.getDateModel("a.date").get();
		assertEquals(Arrays.asList(2024, 12, 25), Arrays.asList(date.getYear(), date.getMonth(), date.getDay()));
		// months run 1 to 12 in the engine's dates, also for the weekday, a shift and today
		assertEquals(Calendar.WEDNESDAY, date.getDayOfWeek());
		// add takes years, months and days. Seven days from day 25 of month 12 passes day 31 and
		// carries into day 1 of month 1, and the year goes up by one.
		date.add(0, 0, 7);
		assertEquals(Arrays.asList(2025, 1, 1), Arrays.asList(date.getYear(), date.getMonth(), date.getDay()));
		assertEquals(LocalDate.now().getMonthValue(), DateType.createFromCurrentDate().getMonth());
		// TimeType is compared by milliseconds from midnight instead of by equals.
		assertEquals(new TimeType(13, 14, 15, 16).getMillisecFromMidnight(), root.getTimeModel("a.time").get().getMillisecFromMidnight());
		GCoor coor = root.getGcoorModel("a.gcoor").get();
		assertEquals(47.5, coor.latitude, 0);
		assertEquals(19.0390625, coor.longitude, 0);
		// one never set answers its default
		assertEquals(Integer.valueOf(0), root.getIntModel("never.set").get());
	}

	@Test
	public void sysConfigReadsOnlyOnceTheEngineHasStarted() {
		try {
			// Reads throw a RuntimeException until the program phase reaches STARTUP.
			// onPhaseReached takes the phase's ordinal.
			SysConfig.getInstance().getInt("gps", "x", 3);
			fail("read before STARTUP");
		} catch (RuntimeException expected) {
		}
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.STARTUP.ordinal());
		// Once started, reads go to the engine, which journals them as NNG.getFromSysConfig with
		// section, key and default. The default comes back because nothing set the key.
		assertEquals(3, SysConfig.getInstance().getInt("gps", "x", 3));
		assertEquals("v", SysConfig.getInstance().getString("gps", "s", "v"));
		assertTrue(Engine.journal().contains("NNG.getFromSysConfig(gps, x, 3)"));
	}
}
