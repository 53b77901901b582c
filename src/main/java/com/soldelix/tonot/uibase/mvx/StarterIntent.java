/*
 * Extends Intent so that every mutator can be chained and keeps the StarterIntent type, then
 * launches the intent from a Context. Each overridden Intent setter delegates to a matching
 * with-method. Each with-method calls the superclass implementation and returns this, so both call
 * styles leave the intent in the same state. launch uses startActivityForResult on an Activity and
 * startActivity otherwise, adding FLAG_ACTIVITY_NEW_TASK for a non-Activity context. An options
 * Bundle is passed only on JELLY_BEAN or later.
 */
package com.soldelix.tonot.uibase.mvx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Intent whose setters return StarterIntent for chaining, with helpers to launch it
 */
public class StarterIntent extends Intent {

    /**
     * Starts with no component or action; the with-methods fill them in.
     */
    public StarterIntent() {
        super();
    }

    /**
     * Targets cls within the package of packageContext.
     */
    public StarterIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    /**
     * The overrides must keep Intent as their return type to match the superclass, but the object
     * they return is this StarterIntent, so a caller holding an Intent can cast it back.
     */
    @Override
    public Intent addCategory(String category) {
        return withCategory(category);
    }

    @Override
    public Intent addFlags(int flags) {
        // addFlags combines the given bits with the flags already set, while setFlags replaces
        // them.
        return withAddedFlags(flags);
    }

    @Override
    public Intent putCharSequenceArrayListExtra(String name, ArrayList charSequences) {
        // The raw ArrayList from the superclass signature is passed into the typed with-method by
        // unchecked conversion, so element types are not checked here.
        return withCharSequenceArrayList(name, charSequences);
    }

    @Override
    public Intent putExtra(String name, byte value) {
        return withByte(name, value);
    }

    @Override
    public Intent putExtra(String name, char value) {
        return withChar(name, value);
    }

    @Override
    public Intent putExtras(Bundle extras) {
        // Merges into the existing extras; keys already present are overwritten, while
        // replaceExtras discards the old extras instead.
        return withBundleExtras(extras);
    }

    @Override
    public Intent putExtra(String name, double value) {
        return withDouble(name, value);
    }

    @Override
    public Intent putExtras(Intent src) {
        // Copies the extras of src into this intent, leaving src unchanged.
        return withIntentExtras(src);
    }

    @Override
    public Intent putExtra(String name, float value) {
        return withFloat(name, value);
    }

    @Override
    public Intent putExtra(String name, int value) {
        return withInt(name, value);
    }

    @Override
    public Intent putExtra(String name, long value) {
        return withLong(name, value);
    }

    @Override
    public Intent putExtra(String name, Bundle value) {
        return withBundle(name, value);
    }

    @Override
    public Intent putExtra(String name, Parcelable value) {
        // Parcelable and Serializable values go through separate overloads, and Java chooses
        // between them by the static type of the argument.
        return withParcelable(name, value);
    }

    @Override
    public Intent putExtra(String name, Serializable value) {
        return withSerializable(name, value);
    }

    @Override
    public Intent putExtra(String name, CharSequence value) {
        return withCharSequence(name, value);
    }

    @Override
    public Intent putExtra(String name, String value) {
        return withString(name, value);
    }

    @Override
    public Intent putExtra(String name, short value) {
        return withShort(name, value);
    }

    @Override
    public Intent putExtra(String name, boolean value) {
        return withBoolean(name, value);
    }

    @Override
    public Intent putExtra(String name, byte[] value) {
        return withByteArray(name, value);
    }

    @Override
    public Intent putExtra(String name, Parcelable value[]) {
        return withParcelableArray(name, value);
    }

    @Override
    public Intent putExtra(String name, char[] value) {
        return withCharArray(name, value);
    }

    @Override
    public Intent putExtra(String name, double[] value) {
        return withDoubleArray(name, value);
    }

    @Override
    public Intent putExtra(String name, float[] value) {
        return withFloatArray(name, value);
    }

    @Override
    public Intent putExtra(String name, int[] value) {
        return withIntArray(name, value);
    }

    @Override
    public Intent putExtra(String name, long[] value) {
        return withLongArray(name, value);
    }

    @Override
    public Intent putExtra(String name, CharSequence[] value) {
        return withCharSequenceArray(name, value);
    }

    @Override
    public Intent putExtra(String name, String[] value) {
        return withStringArray(name, value);
    }

    @Override
    public Intent putExtra(String name, short[] value) {
        return withShortArray(name, value);
    }

    @Override
    public Intent putExtra(String name, boolean[] value) {
        return withBooleanArray(name, value);
    }

    @Override
    public Intent putIntegerArrayListExtra(String name, ArrayList arrayList) {
        // The raw list is handed to the typed withIntegerArrayList, which relies on the caller's
        // elements being Integers.
        return withIntegerArrayList(name, arrayList);
    }

    @Override
    public Intent putParcelableArrayListExtra(String name, ArrayList arrayList) {
        return withParcelableArrayList(name, arrayList);
    }

    @Override
    public Intent putStringArrayListExtra(String name, ArrayList arrayList) {
        return withStringArrayList(name, arrayList);
    }

    @Override
    public Intent replaceExtras(Bundle extras) {
        return withReplacedExtras(extras);
    }

    @Override
    public Intent setClass(Context packageContext, Class clazz) {
        // The raw Class parameter is forced by the superclass signature; withClass takes Class<?>.
        return withClass(packageContext, clazz);
    }

    @Override
    public Intent setClassName(Context packageContext, String className) {
        return withClassName(packageContext, className);
    }

    @Override
    public Intent setClassName(String packageName, String className) {
        return withClassName(packageName, className);
    }

    @Override
    public Intent setComponent(ComponentName component) {
        return withComponent(component);
    }

    @Override
    public Intent setData(Uri data) {
        // Intent.setData clears any type set earlier, and setType clears any data, so use
        // setDataAndType when both are needed.
        return withData(data);
    }

    @Override
    public Intent setDataAndNormalize(Uri data) {
        // The normalize variants store Intent's normalized form of the value instead of the value
        // exactly as given.
        return withDataNormalized(data);
    }

    @Override
    public Intent setDataAndType(Uri data, String type) {
        return withDataAndType(data, type);
    }

    @Override
    public Intent setDataAndTypeAndNormalize(Uri data, String type) {
        return withDataAndTypeNormalized(data, type);
    }

    @Override
    public Intent setFlags(int flags) {
        // Replaces every flag, including a FLAG_ACTIVITY_NEW_TASK that an earlier launch added.
        return withFlags(flags);
    }

    @Override
    public Intent setPackage(String packageName) {
        // Restricts resolution of this intent to components in the named package.
        return withPackage(packageName);
    }

    @Override
    public Intent setType(String type) {
        return withType(type);
    }

    @Override
    public Intent setTypeAndNormalize(String type) {
        return withTypeNormalized(type);
    }

    public StarterIntent withCategory(String category) {
        // super. is essential in every with-method: calling addCategory without it would dispatch
        // back to the override above and recurse without end.
        super.addCategory(category);
        return this;
    }

    public StarterIntent withAddedFlags(int flags) {
        // Also used by launch to add FLAG_ACTIVITY_NEW_TASK, so flags set earlier survive.
        super.addFlags(flags);
        return this;
    }

    public StarterIntent withByte(String name, byte value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withChar(String name, char value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withBundleExtras(Bundle extras) {
        super.putExtras(extras);
        return this;
    }

    public StarterIntent withDouble(String name, double value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withIntentExtras(Intent src) {
        super.putExtras(src);
        return this;
    }

    public StarterIntent withFloat(String name, float value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withInt(String name, int value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withLong(String name, long value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withBundle(String name, Bundle value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withParcelable(String name, Parcelable value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withSerializable(String name, Serializable value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withCharSequence(String name, CharSequence value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withString(String name, String value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withShort(String name, short value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withBoolean(String name, boolean value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withByteArray(String name, byte[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withParcelableArray(String name, Parcelable value[]) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withCharArray(String name, char[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withDoubleArray(String name, double[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withFloatArray(String name, float[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withIntArray(String name, int[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withLongArray(String name, long[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withCharSequenceArray(String name, CharSequence[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withStringArray(String name, String[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withShortArray(String name, short[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withBooleanArray(String name, boolean[] value) {
        super.putExtra(name, value);
        return this;
    }

    public StarterIntent withIntegerArrayList(String name, ArrayList<Integer> arrayList) {
        // The generic list type is enforced only at compile time; callers arriving through the raw
        // override bypass it.
        super.putIntegerArrayListExtra(name, arrayList);
        return this;
    }

    public StarterIntent withCharSequenceArrayList(String name, ArrayList<CharSequence> charSequences) {
        super.putCharSequenceArrayListExtra(name, charSequences);
        return this;
    }

    public StarterIntent withParcelableArrayList(String name, ArrayList<? extends Parcelable> arrayList) {
        super.putParcelableArrayListExtra(name, arrayList);
        return this;
    }

    public StarterIntent withStringArrayList(String name, ArrayList<String> arrayList) {
        super.putStringArrayListExtra(name, arrayList);
        return this;
    }

    public StarterIntent withReplacedExtras(Bundle extras) {
        // Intent.replaceExtras accepts null, which removes all extras.
        super.replaceExtras(extras);
        return this;
    }

    public StarterIntent withClass(Context packageContext, Class<?> cls) {
        // The component is built from packageContext's package name and the class name of cls.
        super.setClass(packageContext, cls);
        return this;
    }

    public StarterIntent withClassName(Context packageContext, String className) {
        super.setClassName(packageContext, className);
        return this;
    }

    public StarterIntent withClassName(String packageName, String className) {
        // Plain strings are stored as given; whether the class exists is only found out when the
        // intent is resolved at launch.
        super.setClassName(packageName, className);
        return this;
    }

    public StarterIntent withComponent(ComponentName component) {
        super.setComponent(component);
        return this;
    }

    public StarterIntent withData(Uri data) {
        super.setData(data);
        return this;
    }

    public StarterIntent withDataNormalized(Uri data) {
        super.setDataAndNormalize(data);
        return this;
    }

    public StarterIntent withDataAndType(Uri data, String type) {
        super.setDataAndType(data, type);
        return this;
    }

    public StarterIntent withDataAndTypeNormalized(Uri data, String type) {
        super.setDataAndTypeAndNormalize(data, type);
        return this;
    }

    public StarterIntent withFlags(int flags) {
        // Same overwrite rule as setFlags: earlier flags are lost.
        super.setFlags(flags);
        return this;
    }

    public StarterIntent withPackage(String packageName) {
        super.setPackage(packageName);
        return this;
    }

    public StarterIntent withType(String type) {
        super.setType(type);
        return this;
    }

    public StarterIntent withTypeNormalized(String type) {
        // The stored type is the normalized form of the type, not the string exactly as given.
        super.setTypeAndNormalize(type);
        return this;
    }

    /**************************************************************************
     * helpers
     *************************************************************************/

    /**
     * Launch this intent
     *
     * @param context context which is launching this intent
     */
    public void launch(Context context) {
        // Plain start with no result: forResult is false, so the -1 request code is never used,
        // and no options are passed.
        launch(context, false, -1, null);
    }

    /**
     * Launch this intent
     *
     * @param context context which is launching this intent
     * @param options optional parameters for launch
     */
    @SuppressLint("NewApi")  // Version check done at runtime
    public void launch(Context context, boolean forResult, int requestCode, Bundle options) {
        // A null context returns silently without launching anything.
        if (context != null) {
            int version = Build.VERSION.SDK_INT;
            // The context type decides both the launch path and whether FLAG_ACTIVITY_NEW_TASK is
            // added.
            boolean isActivity = context instanceof Activity;
            // A result is requested only from an Activity; forResult with any other context falls
            // through to startActivity, and requestCode is ignored.
            if (forResult && isActivity) {
                Activity a = (Activity) context;
                // The two-argument overload exists on every version; the options overload needs
                // JELLY_BEAN (API 16). For example, a non-null options Bundle on API 15 starts
                // nothing at all.
                if (options == null) {
                    a.startActivityForResult(this, requestCode);
                } else if (version >= Build.VERSION_CODES.JELLY_BEAN) {
                    a.startActivityForResult(this, requestCode, options);
                }
            } else {
                if (!isActivity) {
                    // withAddedFlags keeps any flags set earlier on this intent and adds
                    // FLAG_ACTIVITY_NEW_TASK. The flag also stays on the intent if it is launched
                    // again.
                    this.withAddedFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Same rule for the plain start: with options below JELLY_BEAN, no activity is
                // started.
                if (options == null) {
                    context.startActivity(this);
                } else if (version >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(this, options);
                }
            }
        }
    }

    /**
     * Launch this intent
     *
     * @param context context which is launching this intent
     */
    public void launchForResult(Context context, int requestCode) {
        // The result reaches the Activity's onActivityResult only when context is an Activity;
        // otherwise this behaves like launch(context).
        launch(context, true, requestCode, null);
    }
}
