package de.melnoto.pcontrol.utils;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.iterators.ArrayIterator;

/**
 * A stop watch based on the Spring stop watch, reporting the running time
 * in milli seconds and able to render its tasks as a Server-Timing header value.
 */
public class StopWatch extends org.springframework.util.StopWatch {
		
	
	private List<TimingHeader> aditionalTimingHeaders = new LinkedList<>();
	
	
	public StopWatch() {
		// Spring's StopWatch requires an id, so an empty one is used.
		super("");
	}
	
	public StopWatch(String id) {
		super(id);
	}
	
	/**
	 * Return the number of nano seconds since the start of the first task.
	 */
	public String shortSummaryNs() {
		return super.shortSummary();
	}
	
	/**
	 * Return the number of milli seconds since the start of the first task.
	 */
	@Override
	public String shortSummary() {
		// Milliseconds are truncated, so 1.9 ms prints as 1 ms.
		return "StopWatch '" + getId() + "': running time = " + getTotalTimeMillis() + " ms";
	}
	
	/**
	 * Return an informative string describing all tasks performed using
	 * nano seconds as time unit and a %-share.
	 */
	public String prettyPrintNs() {
		return super.prettyPrint();
	}
	
	/**
	 * Return an informative string describing all tasks performed using
	 * millii seconds as time unit and a %-share.
	 */
	@Override
	public String prettyPrint() {
		StringBuilder sb = new StringBuilder(shortSummary());
		sb.append('\n');
		sb.append("---------------------------------------------\n");
		sb.append("ms         %     Task name\n");
		sb.append("---------------------------------------------\n");
		NumberFormat nf = NumberFormat.getNumberInstance();
		// 42 ms prints as "000000042" and a 25% share prints as "025%", which keeps the columns
		// aligned.
		nf.setMinimumIntegerDigits(9);
		nf.setGroupingUsed(false);
		NumberFormat pf = NumberFormat.getPercentInstance();
		pf.setMinimumIntegerDigits(3);
		pf.setGroupingUsed(false);
		for (TaskInfo task : getTaskInfo()) {
			sb.append(nf.format(task.getTimeMillis())).append("  ");
			// If the tasks' total time is 0 ns, this is 0.0/0 and formats as NaN.
			sb.append(pf.format((double) task.getTimeNanos() / getTotalTimeNanos())).append("  ");
			sb.append(task.getTaskName()).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Generates a Server-Timing header content with timings in ms.
	 */
	public String toServerTiming() {
		
		StringBuilder sb = new StringBuilder();
		
		// Generate a header item per stopwatch tasks
		ArrayIterator<TaskInfo> tasks = new ArrayIterator<TaskInfo>(super.getTaskInfo());
		while(tasks.hasNext()) {
			TaskInfo task = tasks.next();
			// One Server-Timing entry per task. A 1,500,000 ns task named "db query" gives
			// "db_query;dur=1.5".
			String metric = new TimingHeader(task.getTaskName(), task.getTimeNanos()).toString();
			sb.append(metric);
			if(tasks.hasNext()) {
				sb.append(", ");
			}
		}
		
		// Generate a header item per timing header
		if(!aditionalTimingHeaders.isEmpty()) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			
			Iterator<TimingHeader> custom = aditionalTimingHeaders.iterator();
			while(custom.hasNext()) {
				sb.append(custom.next());
				if(custom.hasNext()) {
					sb.append(", ");
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds an additional timing metric which does not measure a time.
	 * 
	 * @param name Timing name
	 */
	public void addTimingInfo(String name) {
		// The entry carries only a name and no duration.
		aditionalTimingHeaders.add(new TimingHeader(name));
	}
	
	/**
	 * Terminates current task and starts a new one.
	 * @param taskName a new identifier of the task
	 */
	public void switchTask(String taskName) {
		// As with Spring's stop(), a task must be running, or an IllegalStateException is thrown.
		stop();
		start(taskName);
	}
	
	
	private static class TimingHeader {
		
		private String name;
		private String description;
		private Long timeNs;
		
		public TimingHeader(String name) {
			this.name = name;
		}
		
		public TimingHeader(String name, Long timeNs) {
			this.name = name;
			this.timeNs = timeNs;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			
			// Server-Timing metric names are tokens and can't contain spaces.
			String name = this.name.replace(" ", "_");
			result.append(name);
			
			if(timeNs != null) {
				result.append(";dur=");
				double durInMs = timeNs / 1e6;
				result.append(durInMs);
			}
			
			if(description != null) {
				result.append(";desc=\"")
					.append(description)
					.append("\"");
			}
			
			return result.toString();
		}
		
		
	}
	
}
