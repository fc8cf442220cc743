/*
 * Checks an installed app's ApplicationInfo against a list of Criteria and returns those that
 * hold. A Criteria matches in one of three ways: by the app's display label, by a public
 * ApplicationInfo field read through reflection, or by a bit of ApplicationInfo.flags. The
 * inspector keeps the PackageManager from its Context because loading labels needs it, and inspect
 * hands it to each Criteria.matches call. isPackageInstalled is a separate static check of whether
 * a package name resolves.
 */
package com.quatelin.mobile.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quatelin.mobile.debug.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AndroidApplicationInspector {
    private List<Criteria> criteriaList = new ArrayList<Criteria>();
    private PackageManager packageManager = null;

	/**
	 * Any exception from getPackageInfo, such as the one raised for an unknown package name, gives
	 * false; GET_ACTIVITIES only affects what the lookup fills in, not the answer.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

    public static class Criteria {
        public static final String APP_NAME = "name";

        public enum Comparator {
            EQUALS,
            STARTSWITH,
            ENDSWITH,
            CONTAINS
        }

        private Object value = null;
        private String key = null;
        private Field field = null;
        /**
         * Integer.MIN_VALUE means no flag was set, and the flag path of matches then returns false
         * without testing info.flags.
         */
        private int flag = Integer.MIN_VALUE;
        private Comparator comparator = Comparator.EQUALS;

        /**
         * Key and field stay null, so matches uses the bitmask test; e.g. new
         * Criteria(ApplicationInfo.FLAG_SYSTEM) matches apps whose flags have that bit set.
         */
        public Criteria(int flag) {
            setMatchesFlag(flag);
        }

        public Criteria(String key, Object value, Comparator comparator) throws NoSuchFieldException {
            setMatchesField(key, value, comparator);
        }

        public Criteria(String key, Object value) throws NoSuchFieldException {
            this(key, value, Comparator.EQUALS);
        }

        public void setMatchesField(String key, Object value, Comparator comparator)
                throws NoSuchFieldException {
            this.key = key;

            // Strings are lower-cased here and matches lower-cases the app side, so "Cam" with
            // STARTSWITH matches the label "camera Pro".
            if (value instanceof String)
                this.value = ((String)value).toLowerCase();
            else this.value = value;
            if (comparator != null) this.comparator = comparator;
            else this.comparator = Comparator.EQUALS;

            // Any key but the name must be a public ApplicationInfo field, else getField throws
            // NoSuchFieldException after key, value and comparator were already replaced.
            if (key.equals(APP_NAME))
                this.field = null;
            else this.field = ApplicationInfo.class.getField(key);
        }

        public void setMatchesFlag(int flag) {
            this.flag = flag;
        }

        public boolean matches(PackageManager manager, ApplicationInfo info) {
            Object infoValue = null;
            boolean matched = false;

            // The label key is tested before field, since both a name criteria and a flag-only
            // criteria have a null field.
            if (APP_NAME.equals(key))
                infoValue = info.loadLabel(manager).toString();
            else if (field == null) {
                if (this.flag != Integer.MIN_VALUE) {
                    matched = (info.flags & this.flag) != 0;
                }
                return matched;
            }
            else {
                try {
                    infoValue = field.get(info);
                } catch (Exception x) {
                    Debug.log("Problem accessing field or conversion of its value", x);
                    return matched;
                }
            }

            // Comparators apply only when both sides are strings; otherwise equals decides, so
            // Criteria("uid", 10010) matches when the reflected int field boxes to an equal
            // Integer, and a null value matches a null field.
            if ((infoValue instanceof String) && (value instanceof String)) {
                switch (comparator) {
                    case STARTSWITH:
                        matched = ((String)infoValue).toLowerCase().startsWith((String)value);
                        break;
                    case ENDSWITH:
                        matched = ((String)infoValue).toLowerCase().endsWith((String)value);
                        break;
                    case CONTAINS:
                        matched = ((String)infoValue).toLowerCase().contains((String)value);
                        break;
                    default:
                        matched = ((String)infoValue).toLowerCase().equals((String)value);
                        break;
                }
            }
            else {
                matched = infoValue != null ? infoValue.equals(value) : value == null;
            }

            return matched;
        }
    }

    public AndroidApplicationInspector(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public AndroidApplicationInspector(Context context, List<Criteria> criteriaList) {
        this(context);
        // The caller's list is kept, not copied, so later addCriteria and removeCriteria calls
        // change that same list.
        this.criteriaList = criteriaList;
    }

    public void addCriteria(Criteria criteria) {
        this.criteriaList.add(criteria);
    }

    public void removeCriteria(Criteria criteria) {
        this.criteriaList.remove(criteria);
    }

    public List<Criteria> inspect(ApplicationInfo info) {
        List<Criteria> matchingList = new ArrayList<Criteria>();

        for (Criteria criteria: criteriaList) {
            if (criteria.matches(packageManager, info)) {
                matchingList.add(criteria);
            }
        }

        return matchingList;
    }
}
