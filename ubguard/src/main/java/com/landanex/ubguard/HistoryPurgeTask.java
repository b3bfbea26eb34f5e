package com.landanex.ubguard;

import com.landanex.ubutils.UBEmail;
import com.landanex.ubutils.logging.UBLoggingDBHandler;
import com.landanex.ubutils.system.UBSystemUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Timer;

/**
 * Delete previous management task history
 * 
 */
final class HistoryPurgeTask extends GuardTask {

	/** 
	 * History retention time in days. 0 = disabled.
	 */
	private final short	retentionDays;

	/**
	 * Class constructor. Schedules the task daily after complete initialization
	 * 
	 * @param notify mail sender
	 * @param primaryUrl database connection url
	 * @param description task description
	 * @param retentionDays record days to keep. 0 = disabled.
	 */
	HistoryPurgeTask (final UBEmail notify, final String primaryUrl, final String description, final short retentionDays) {

		super (notify, primaryUrl, null, (byte) 1, description);
		/** 
		 * Number of days to keep for task history
		 */
		this.retentionDays	= retentionDays;
		/**
		 * Schedule the task each day at 03:00, starting tomorrow, when retention active
		 */
		if (this.retentionDays > 0) {
			final Timer		timer = new Timer();
			final Calendar	calendar = Calendar.getInstance();
			// The first run is tomorrow at 03:00, even when today's 03:00 is still ahead.
			calendar.add(Calendar.DATE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 3);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// The period is 24 hours with fixed-delay scheduling, so a late run shifts every later
			// run.
			timer.schedule(this, calendar.getTime(), 86400000L);
		}
	}

	/**
	 * Remove records from run_history table older than the retention time
	 */
	public final void run () {

		try {
			startRun ();
			try {
				UBLoggingDBHandler	handler = new UBLoggingDBHandler (session.getConnection());
				logger.addHandler(handler);
				try {
					final PreparedStatement	pstHistory = session.getConnection().prepareStatement(
							"DELETE run_history "+
							"WHERE start_time <= ?");
							
					try {
						// The cast makes the product long. In int, 86400000*30 = 2592000000 would
						// overflow.
						pstHistory.setTimestamp(1, new Timestamp(System.currentTimeMillis()-(long)86400000*retentionDays));
						pstHistory.executeUpdate();
					} finally {
						pstHistory.close();
					}
					// Deleted rows are only kept once this commit succeeds.
					session.commit ();
				} catch (SQLException e) {
					logger.logException(e);
				} finally {
					logger.removeHandler(handler);
				}
			} finally {
				finishRun ();
			}
		} catch (Exception e) {
			UBSystemUtils.printStackTrace (e);
		}
	}
}
