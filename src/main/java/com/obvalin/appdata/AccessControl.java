/*
 * Answers permission questions from per-action rule sets supplied by Dependencies, keyed by action
 * type: 1 for the task helper, 2 for the agent helper and 7 for the schedule helper. Most checks
 * return false when no rule is found. Creating tasks and reading the schedule instead fall back to
 * flags on AppManager's fleet info. Updating the schedule falls back to the caller's flag.
 */
package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.model.userdata.RuleDefinition;

import java.util.HashMap;

public class AccessControl {
    /**
     * Returns null at any missing step: no local rules, no map, or no entry for actionType.
     * Callers treat null as meaning no rule.
     */
    private static RuleDefinition getAccessControlRules(Context context, int actionType) {
        RuleDefinationLocal ruleDefinationLocal = Dependencies.getActionType(context);
        if (ruleDefinationLocal != null) {
            HashMap<Integer/*actionType*/,RuleDefinition> ruleDefinitionAccess = ruleDefinationLocal.getMapActionType();
            if (ruleDefinitionAccess != null) {
                RuleDefinition ruleDefinition= ruleDefinitionAccess.get(actionType);
                if(ruleDefinition!=null) {
                    return ruleDefinition;
                }
            }
        }
        return null;
    }

    public static boolean isCreateTask(Context context) {
        RuleDefinition ruleDefinition = getTaskRules(context);
        if (ruleDefinition != null) {
            return ruleDefinition.isCreate();
        } else {
            // Without a task rule, the fleet info flag decides, and missing fleet info gives
            // false.
            return AppManager.getInstance().getFleetInfo() != null && AppManager.getInstance().getFleetInfo().isCreateTaskEnable();
        }
    }

    public static boolean isUpdateTask(Context context) {
        RuleDefinition ruleDefinition = getTaskRules(context);
        return ruleDefinition != null && ruleDefinition.isUpdate();
    }

    public static boolean isUpdateCustomField(Context context) {
        RuleDefinition ruleDefinition = getTaskRules(context);
        return ruleDefinition != null && ruleDefinition.isUpdateCustomField();
    }

    public static boolean isUpdateProfilePic(Context context) {
        RuleDefinition ruleDefinition = getAgentRules(context);
        return ruleDefinition != null && ruleDefinition.isUpdateProfilePic();
    }

    public static boolean isUpdateProfileData(Context context) {
        RuleDefinition ruleDefinition = getAgentRules(context);
        return ruleDefinition != null && ruleDefinition.isUpdate();
    }

    public static boolean isReadSchedule(Context context) {
        RuleDefinition ruleDefinition = getScheduleRules(context);
        if (ruleDefinition != null) {
            return ruleDefinition.isRead();
        } else {
            // Without a schedule rule, the fleet info view-schedule flag decides, and missing
            // fleet info gives false.
            return AppManager.getInstance().getFleetInfo() != null && AppManager.getInstance().getFleetInfo().isViewSchedule();
        }
    }

    /**
     * Without a schedule rule the result is just isRead. isRead is unboxed to boolean there, so it
     * must not be null.
     */
    public static boolean isUpdateSchedule(Context context, Boolean isRead) {
        RuleDefinition ruleDefinition = getScheduleRules(context);
        if (ruleDefinition != null) {
            return ruleDefinition.isUpdate();
        } else {
            return isRead;
        }
    }

    public static boolean isChangeJobStatus(Context context) {
        RuleDefinition ruleDefinition = getTaskRules(context);
        return ruleDefinition != null && ruleDefinition.isChangeJobStatus();
    }

    public static boolean isCreateUnassignedTask(Context context) {
        RuleDefinition ruleDefinition = getTaskRules(context);
        return ruleDefinition != null && ruleDefinition.issCreateUnassignedTask();
    }

    private static RuleDefinition getTaskRules(Context context) {
        return getAccessControlRules(context, 1);
    }

    /**
     * Unlike the task and schedule helpers, this lookup is public, so callers can read the agent
     * rule directly.
     */
    public static RuleDefinition getAgentRules(Context context) {
        return getAccessControlRules(context, 2);
    }

    private static RuleDefinition getScheduleRules(Context context) {
        return getAccessControlRules(context, 7);
    }

}
