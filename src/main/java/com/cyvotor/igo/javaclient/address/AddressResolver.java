/*
 * Turns requests to jump to an address or coordinate into small commands that a background
 * java.util.Timer runs about DELAY milliseconds later, each ending in an AndroidGo.callIgo or
 * callUI call. A lazily created singleton owns the one Timer, which is created on the first
 * scheduling call and shared by every command, so commands run one after another on the timer's
 * thread. The public methods check the input (a non-empty city and street, or a valid position),
 * pick a command and return at once. Failed address searches are reported later through a callback
 * that opens a no-coordinate message box.
 */
package com.cyvotor.igo.javaclient.address;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.util.Timer;
import java.util.TimerTask;

public class AddressResolver
{
	/**
	 * Delay in milliseconds, passed to Timer.schedule for every command.
	 */
	final static int DELAY = 100;
	private static final String logname = "AddressResolver";
	
	/**
	 * Created on the first getResolver call and reused after that.
	 */
	private static AddressResolver mResolver = null;
	/**
	 * Stays null until the first scheduleCommand call.
	 */
	private Timer mTimer;
	
	private AddressResolver()
	{
		DebugLogger.D5(logname, "AddressResolver::AddressResolver()");
	}
	
	public static AddressResolver getResolver()
	{
		if (mResolver == null)
		{
			mResolver = new AddressResolver(); 
		}
		return mResolver;
	}
	
	/**
	 * Moves to the position without a route, the same as calculateRouteToPosition(position,
	 * false).
	 */
	public void jumpToPosition(GCoor position)
	{
		DebugLogger.D5(logname, "AddressResolver::jumpToPosition()"); 
		calculateRouteToPosition(position, false);
	}
	
	public void calculateRouteToPosition(GCoor position, boolean calculate)
	{
		scheduleCommand(new JumpToPositionCommand(position, calculate), DELAY);
	}
	
	/**
	 * Uses structured search only when the city and street are both non-empty. Otherwise it falls
	 * back to a free-text search when text is non-null, and otherwise it only logs. For example,
	 * an address with an empty city and the text "Main St 5" gets a free-text search for "Main St
	 * 5".
	 */
	public void jumpToAddressSelective(StructuredAddress address, String text)
	{
		DebugLogger.D5(logname, "AddressResolver::jumpToAddressSelective()");
		
		if ( address != null && address.city.length() > 0 && address.street.length() > 0)
		{
			// When the config flag is set, the caller's free text is searched and the structured
			// fields are ignored.
			if (Config.getBool("android", "old_view_contact_address", false))
			{
				DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using old view contact method");
				scheduleCommand(new UnstructuredSearchCommand(text), DELAY);
			}
			else
			{
				DebugLogger.D3(logname, "AddressResolver::jumpToAddressSelective() - using structured address");
				scheduleCommand(new StructuredSearchCommand(address, text), DELAY);
			}
		}
		else if (text != null)
		{
			scheduleCommand(new UnstructuredSearchCommand(text), DELAY);
		}
		else
		{
			DebugLogger.D2(logname, "AddressResolver::jumpToAddressSelective() - uncompleted structured address");
		}
	}
	
	public void showErrorMessage() 
	{
		scheduleCommand(new ShowErrorMessageCommand(), DELAY);
	}
	
	/**
	 * Returns true when a search command was scheduled, not when the address was found; a failed
	 * lookup is reported later by the callback's message box. The search text is
	 * address.toString().
	 */
	public boolean jumpToAddress(StructuredAddress address)
	{
		DebugLogger.D5(logname, "AddressResolver::jumpToAddress()");
		
		boolean ret = false;
		
		if ( address != null && address.city.length() > 0 && address.street.length() > 0)
		{
			if (Config.getBool("android", "old_view_contact_address", false))
			{
				DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using old view contact method");
				scheduleCommand(new UnstructuredSearchCommand(address.toString()), DELAY);
			}
			else
			{
				DebugLogger.D3(logname, "AddressResolver::jumpToAddress() - using structured address");
				scheduleCommand(new StructuredSearchCommand(address, address.toString()), DELAY);
			}
			ret = true;
		}
		else
		{
			DebugLogger.D2(logname, "AddressResolver::jumpToAddress() - uncompleted structured address");
		}
		return ret;
		
	}
	
	/**
	 * Returns false only when the address is incomplete and the position is invalid. With a
	 * complete address, the position is passed along whether it is valid or not.
	 */
	public boolean jumpToAddressOrPosition(StructuredAddress address, GCoor position)
	{
		DebugLogger.D5(logname, "AddressResolver::jumpToAddressOrPosition()");
		
		boolean ret = true;
		
		if ( address != null && address.city.length() > 0 && address.street.length() > 0)
		{
			DebugLogger.D3(logname, "AddressResolver::jumpToAddressOrPosition() - looking up the address, the position will be used if the address cannot be found");
			scheduleCommand(new JumpToAddressOrPositionCommand(address, position), DELAY);
		}
		else if (position.isValid())
		{
			DebugLogger.D3(logname, "AddressResolver::jumpToAddressOrPosition() - address is incomplete, jumping to position");
			scheduleCommand(new JumpToPositionCommand(position, false), DELAY);
		}
		else
		{
			DebugLogger.D2(logname, "AddressResolver::jumpToAddress() - invalid address and no position found, there's nothing to do");
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Each call creates a new TimerTask because a TimerTask instance can be scheduled only once.
	 */
	private void scheduleCommand(Runnable command, int delay)
	{
		CommandRunnerTask task = new CommandRunnerTask(command);
		
		if (mTimer == null)
		{
			mTimer = new Timer();
		}
		
		mTimer.schedule(task, delay);
	}
	
	/**
	 * Adapts a plain Runnable command to the Timer, so the command's run executes on the timer
	 * thread.
	 */
	private static class CommandRunnerTask extends TimerTask
	{
		private Runnable mCommand;
		
		public CommandRunnerTask(Runnable command)
		{
			mCommand = command;
		}
		
		@Override
		public void run()
		{
			mCommand.run();
		}
	};
	
	private static class JumpToPositionCommand implements Runnable
	{
		private GCoor mPos;
		private int mCalculateRoute;
		
		public JumpToPositionCommand(GCoor position, boolean calculate)
		{
			mPos = position;
			// callIgo takes the route flag as an int: true becomes 1 (calculate a route) and false
			// becomes 0 (only jump).
			mCalculateRoute = calculate ? 1 : 0;
		}
		
		public void run()
		{
			AndroidGo.getInstance().callIgo("other.android.goto_location_pos", null, mPos, mCalculateRoute); 
		}
	};
	
	private static class StructuredSearchCommand implements Runnable
	{
		private StructuredAddress mAddr;
		private String mAddressStr;
		
		public StructuredSearchCommand(StructuredAddress address, String text) 
		{
			mAddr = address;
			mAddressStr = text;
		}
		
		@Override
		public void run() 
		{
			doStructuredSearch(mAddr, mAddressStr);
		}
		
		private void doStructuredSearch(StructuredAddress address, String text)
		{
			DebugLogger.D5(logname, "StructuredSearchCommand::doStructuredSearch()");
			
			// Only a false result has an effect: it opens the no-coordinate message box. Success
			// does nothing here.
			AndroidGo.IActionSucceeded callback = new AndroidGo.IActionSucceeded(){

				@Override
				public void actionSucceeded(String action, boolean result) 
				{
					if (! result)
					{
						AndroidGo.getInstance().callUI("sc_ShowNoGcoorMessageBox",  null);
					}
				}
			};
			// Argument order is country, state, city, street, zip, then the free text.
			AndroidGo.getInstance().callIgo("other.android.start_structured_address_resolving", callback, 
					address.country, address.state, address.city, address.street, address.zip, text);
		}
		
	};
	
	private static class UnstructuredSearchCommand implements Runnable
	{
		private String mAddress;
		
		public UnstructuredSearchCommand(String address) {
			mAddress = address;
		}
		
		@Override
		public void run() 
		{
			doUnstructuredSearch(mAddress);
		}
		
		private void doUnstructuredSearch(String address)
		{
			DebugLogger.D5(logname, "UnstructuredSearchCommand::doUnstructuredSearch()");
			
			AndroidGo.IActionSucceeded callback = new AndroidGo.IActionSucceeded(){

				@Override
				public void actionSucceeded(String action, boolean result) 
				{
					if (! result)
					{
						AndroidGo.getInstance().callUI("sc_ShowNoGcoorMessageBox",  null);
					}
				}
			};
			
			AndroidGo.getInstance().callIgo("other.android.goto_location", callback, address);
		}
	};
	
	private static class JumpToAddressOrPositionCommand implements Runnable
	{
		private GCoor mPos;
		private StructuredAddress mAddr;
		
		public JumpToAddressOrPositionCommand(StructuredAddress addr, GCoor pos)
		{
			mPos = pos;
			mAddr = addr;
		}
		
		@Override
		public void run() 
		{
			DebugLogger.D5(logname, "JumpToAddressOrPositionCommand::run()");
			
			// No callback is passed, so this path never opens the no-coordinate message box
			// itself.
			AndroidGo.IActionSucceeded callback = null;
			
			AndroidGo.getInstance().callIgo("other.android.goto_address_or_position", callback, 
					mAddr.country, mAddr.state, mAddr.city, mAddr.street, mAddr.zip, mPos);
		}
	};
	
	/**
	 * Shows the same message box that failed searches show, delayed and queued like the other
	 * commands.
	 */
	private static class ShowErrorMessageCommand implements Runnable
	{
		public ShowErrorMessageCommand() {
		}
		
		@Override
		public void run() 
		{
			AndroidGo.getInstance().callUI("sc_ShowNoGcoorMessageBox",  null);
		}
	};
}
