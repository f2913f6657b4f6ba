/*
 * Maps role and work-order status strings to role checks, display labels and a sort rank for the
 * task list; the methods hold no state and compare strings only, so unknown values fall to the
 * defaults.
 */
package cn.syraro.watch;

/** Pure role and work-order rules. */
public final class WatchRolePolicy {
    private WatchRolePolicy() {}

    public static boolean coordinates(String role) {
        return "manager".equals(role);
    }

    public static boolean serviceStaff(String role) {
        // Managers count as service staff too.
        return "waiter".equals(role) || coordinates(role);
    }

    public static boolean openTask(String status) {
        return "pending".equals(status) || "processing".equals(status) || "waiting".equals(status);
    }

    public static boolean availableTechnician(String role, boolean online, boolean busy) {
        return "technician".equals(role) && online && !busy;
    }

    public static boolean emptyIdentity(String value) {
        // The literal text "null" counts as empty, as does a missing or empty value.
        return value == null || value.isEmpty() || "null".equals(value);
    }

    public static String roleName(String role) {
        if ("technician".equals(role)) return "技师";
        if ("waiter".equals(role)) return "服务员";
        return coordinates(role) ? "店长" : "未识别身份";
    }

    public static String taskStatus(String status) {
        if ("pending".equals(status)) return "待接手";
        if ("processing".equals(status)) return "处理中";
        if ("waiting".equals(status)) return "待回复";
        if ("completed".equals(status)) return "已完成";
        if ("cancelled".equals(status)) return "已取消";
        return "未知任务状态";
    }

    /** Lower values sort first; 99 marks a task that is no longer open. */
    public static int taskPriority(
            String status, String assigned, String from, String identity
    ) {
        if (!openTask(status)) return 99;
        // With an empty identity neither flag can be set, so open tasks rank only 4 or 5.
        boolean assigned_to_me = !emptyIdentity(identity) && identity.equals(assigned);
        boolean sent_by_me = !emptyIdentity(identity) && identity.equals(from);
        // Example: identity u1 on a waiting task it sent ranks 0 even if also assigned to u1; an
        // unassigned pending task from someone else ranks 4.
        if (sent_by_me && "waiting".equals(status)) return 0;
        if (assigned_to_me && "processing".equals(status)) return 1;
        if (assigned_to_me && "pending".equals(status)) return 2;
        if (assigned_to_me) return 3;
        if ("pending".equals(status) && emptyIdentity(assigned)) return 4;
        return 5;
    }
}
