/*
 * Declares an empty final class in the reminder package, with no members.
 */
package com.mivaria.operate.impl.message.reminder;

public final class TrialPlayReminderDialog$$ExternalSyntheticBackport0 {}
