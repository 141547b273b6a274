/*
 * Tests of a lock's unlock records and the account's alarm messages, grouped by day. Records are
 * seeded on the server at times from at(), and the expected day headings come from day(). days()
 * counts the day groups, and dragToEnd() fakes the drag that makes the unlock list load its next
 * page. The unlock tests start from a seeded lock reached through the lock screen. The alarm tests
 * log in with PHONE and start the warning screen directly.
 */
package com.zaldara.smart.record;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.zaldara.smart.R;
import com.zaldara.smart.card.LockFixture;
import com.zaldara.smart.mvp.device.activity.LockOpenRecordsActivity;
import com.zaldara.smart.mvp.device.activity.WarningRecordsActivity;
import com.zaldara.smart.utils.SharedPreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J66-J69: a lock's unlock records and the account's alarm messages, grouped by day, against the stand-in. */
public class RecordsTest extends LockFixture {
    private static final String PHONE = "13800000001";

    /** A time on a day before today (local time), at 10:minute. */
    private static long at(int daysAgo, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String day(int daysAgo) {
        // Minute 0 is used, so the day string and the times of the seeded records all fall on the
        // same local day.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(at(daysAgo, 0)));
    }

    private static String dayOf(JsonObject record) {
        // The server keeps CREAT_TIME as an object whose time field holds epoch milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getAsJsonObject("CREAT_TIME").get("time").getAsLong()));
    }

    private static int days(LockOpenRecordsActivity records) {
        // The origin adapter is the one the screen set, not the wrapper SwipeRecyclerView returns
        // from getAdapter, so the count is day groups only.
        return ((SwipeRecyclerView) records.findViewById(R.id.rv_open_records)).getOriginAdapter().getItemCount();
    }

    private static String shownDay(Activity activity, int i) {
        return text(row(activity, R.id.rv_open_records, i), R.id.tv_record_day);
    }

    /**
     * The user drags the list to its end: the list loads more when it scrolls there while dragged, so
     * the test brings the end into view and reports the drag and the scroll as RecyclerView does.
     */
    private static void dragToEnd(Activity activity) {
        SwipeRecyclerView list = activity.findViewById(R.id.rv_open_records);
        // The wrapper's full count is used here so the scroll reaches the very last item.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layOut(list);
        // Dragging is reported before the scroll, because the screen loads more only on a scroll
        // to the end while dragged. Going back to idle then ends the gesture.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
        list.onScrolled(0, 1);
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    private LockOpenRecordsActivity records() throws Exception {
        return clickToOpen(lockScreen(), R.id.rl_lock_record, LockOpenRecordsActivity.class);
    }

    @Test
    public void showsUnlockRecordsByDayPageByPage() throws Exception {
        seedLock();
        // Five records come from two days ago and twenty from yesterday. The first load shows only
        // yesterday's twenty, and the older five come with the next page.
        for (int i = 0; i < 5; i++) {
            server.addUnlockRecord(LOCK_SN, "张三", "指纹开锁", at(2, i));
        }
        for (int i = 0; i < 20; i++) {
            server.addUnlockRecord(LOCK_SN, "李四", "卡片开锁", at(1, i));
        }
        Activity lockActivity = lockScreen();
        click(lockActivity, R.id.rl_lock_record);
        // The screen is built through a controller from the intent the lock screen started, so the
        // test can pause and resume it later.
        ActivityController<LockOpenRecordsActivity> screen = Robolectric.buildActivity(LockOpenRecordsActivity.class,
                nextStarted(lockActivity, LockOpenRecordsActivity.class)).setup();
        LockOpenRecordsActivity records = screen.get();
        waitFor(() -> days(records) == 1);
        View first = row(records, R.id.rv_open_records, 0);
        assertEquals(day(1), text(first, R.id.tv_record_day));
        assertEquals(20, ((ViewGroup) first.findViewById(R.id.ll_record_rows)).getChildCount());
        assertEquals("李四", text(first, R.id.tv_open_record_name));
        assertEquals("卡片开锁", text(first, R.id.tv_open_record_type));
        // Rows run newest first, so the first of the twenty shows 10:19:00.
        assertEquals("10:19:00", text(first, R.id.tv_open_record_time));

        dragToEnd(records);
        waitFor(() -> days(records) == 2);
        assertEquals(day(2), shownDay(records, 1));
        assertEquals(5, ((ViewGroup) row(records, R.id.rv_open_records, 1).findViewById(R.id.ll_record_rows)).getChildCount());

        // Coming back to the screen starts again from the first page.
        screen.pause().resume();
        // After the resume only the first page is shown again, one day.
        waitFor(() -> days(records) == 1);
        assertEquals(day(1), shownDay(records, 0));

        // This record is dated now, so after the refresh it forms a new first group for today.
        server.addUnlockRecord(LOCK_SN, "王五", "密码开锁", System.currentTimeMillis());
        ((RecyclerView) records.findViewById(R.id.rv_open_records)).scrollToPosition(0);
        layOut(records.findViewById(R.id.rv_open_records));
        pullToRefresh(records.findViewById(R.id.swipeRefresh_open_records));
        waitFor(() -> day(0).equals(shownDay(records, 0)));
        // The refresh shows today and yesterday, the first page, not the older day loaded before.
        assertEquals(2, days(records));
        assertEquals(day(1), shownDay(records, 1));
    }

    @Test
    public void deletesADaysUnlockRecordsAfterConfirming() throws Exception {
        seedLock();
        server.addUnlockRecord(LOCK_SN, "张三", "指纹开锁", at(2, 0));
        for (int i = 0; i < 20; i++) {
            server.addUnlockRecord(LOCK_SN, "李四", "卡片开锁", at(1, i));
        }
        LockOpenRecordsActivity records = records();
        waitFor(() -> days(records) == 1);
        // The older day is loaded first, so the list holds two groups and the deletion must remove
        // only one of them.
        dragToEnd(records);
        waitFor(() -> days(records) == 2);
        // Row 0 is yesterday's group of twenty, so only the record from two days ago remains on
        // the server.
        clickIn(row(records, R.id.rv_open_records, 0), R.id.tv_record_day_del);
        answerConfirmDialog("确定要删除当天记录吗?", R.id.tv_ok);
        waitForToast("删除成功");
        assertEquals(1, server.unlockRecords.get(LOCK_SN).size());
        assertEquals(day(2), dayOf(server.unlockRecords.get(LOCK_SN).get(0)));
        waitFor(() -> days(records) == 1);
        assertEquals(day(2), shownDay(records, 0));
    }

    @Test
    public void showsAlarmMessagesByDay() throws Exception {
        logIn(PHONE);
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(2, 0));
        server.addAlarmMessage(PHONE, "防撬报警", "前门被撬", "报警", at(1, 5));
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        // Two messages on different days give two rows, newest first, so row 0 is yesterday's 防撬报警
        // at 10:05:00.
        View first = waitForList(warnings, R.id.rv_open_records, 2).getChildAt(0);
        assertEquals(day(1), text(first, R.id.tv_record_day));
        assertEquals("防撬报警", text(first, R.id.tv_warning_record_title));
        assertEquals("前门被撬", text(first, R.id.tv_warning_record_content));
        assertEquals("10:05:00", text(first, R.id.tv_warning_record_time));
        assertEquals(day(2), shownDay(warnings, 1));
    }

    @Test
    public void deletesADaysAlarmMessagesAfterConfirming() throws Exception {
        logIn(PHONE);
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(2, 0));
        server.addAlarmMessage(PHONE, "防撬报警", "前门被撬", "报警", at(1, 5));
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        // Row 1 is the older 低电量 day, so only 防撬报警 remains.
        clickIn(waitForList(warnings, R.id.rv_open_records, 2).getChildAt(1), R.id.tv_record_day_del);
        answerConfirmDialog("确定要删除当天记录吗?", R.id.tv_ok);
        waitForToast("删除成功");
        assertEquals(1, server.alarmMessages.get(PHONE).size());
        assertEquals("防撬报警", server.alarmMessages.get(PHONE).get(0).get("TITLE").getAsString());
        waitForList(warnings, R.id.rv_open_records, 1);
    }

    @Test
    public void recordScreensShowEmptyListsAndRefusals() throws Exception {
        // A lock without records shows the empty view.
        seedLock();
        LockOpenRecordsActivity records = records();
        // A lock with no records shows the empty view and no day groups.
        waitFor(() -> records.findViewById(R.id.rl_open_records_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, days(records));

        // Records of a lock the account does not hold are refused.
        start(LockOpenRecordsActivity.class, new Intent().putExtra("dev_sn", "665544332211"));
        waitForToast("设备不存在");

        // Alarm messages after the session has ended are refused.
        server.addAlarmMessage(PHONE, "低电量", "前门电量低于20%", "电量", at(1, 0));
        // The preference kept under the phone number is set to "expired". The server then answers
        // the alarm request with 登录已失效 and the list stays empty.
        SharedPreferencesUtils.INSTANCE.putString(PHONE, "expired");
        WarningRecordsActivity warnings = start(WarningRecordsActivity.class, new Intent());
        waitForToast("登录已失效,请重新登录");
        assertEquals(0, ((RecyclerView) warnings.findViewById(R.id.rv_open_records)).getAdapter().getItemCount());
    }
}
