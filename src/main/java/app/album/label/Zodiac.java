/*
 * Turns a date into display labels: an age string measured against the current clock, a Chinese
 * zodiac animal chosen by the Gregorian year, and a Western sign chosen by month and day. The
 * three static arrays are lookup tables that the Companion reads. Its getters hand back the same
 * array objects, so the name and start-day arrays must stay aligned index for index. Each
 * date-reading method builds its own Calendar from the default instance, so results follow the
 * device's default time zone and locale. Failures inside the two sign lookups are logged and yield
 * an empty string rather than an exception.
 */
package app.album.label;

import com.soldelix.memory.R;

import app.album.StringIds;
import app.util.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.Date;

public final class Zodiac {
  public static final Companion companion = new Companion(null);
  /**
   * Ordered so that 1900, and every twelfth year counted from it, lands on index 0.
   */
  private static final String[] chineseZodiacNames = new String[] {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
  private static final String[] constellationNames = new String[] {"水瓶座", "双鱼座", "牡羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "魔羯座"};
  /**
   * Entry i is the day of month (month index i, January = 0) on which sign constellationNames[i]
   * begins; earlier days of that month belong to the sign at i - 1.
   */
  private static final Integer[] constellationDays = new Integer[] {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};
  
  public static final String[] getConstellationNames() {
    return constellationNames;
  }
  
  public static final Integer[] getConstellationDays() {
    return constellationDays;
  }
  
  public static final String[] getChineseZodiacNames() {
    return chineseZodiacNames;
  }
  
  public static final class Companion {
    public final String getAge(Date birthDay) {
                  Intrinsics.checkNotNullParameter(birthDay, "birthDay");
                  var calendar = Calendar.getInstance();
                  if (calendar.before(birthDay)) return "";
      
                  var year = calendar.get(Calendar.YEAR);
                  var month = calendar.get(Calendar.MONTH);
                  var day = calendar.get(Calendar.DAY_OF_MONTH);
                  
                  Intrinsics.checkNotNullExpressionValue(calendar, "cal");
                  calendar.setTime(birthDay);
      
                  var yearT = calendar.get(Calendar.YEAR);
                  var monthT = calendar.get(Calendar.MONTH);
                  var dayT = calendar.get(Calendar.DAY_OF_MONTH);
      
                  // Starts from the plain year difference and takes one off when this year's
                  // birthday is still ahead; for example, today 10 March 2024 and born 15 March
                  // 2000 gives 24, then same month with 10 < 15, so 23.
                  int age = year - yearT;
                  if (month <= monthT) {
                      if (month == monthT) {
                          // 同月 则 日期比较
                          if (day < dayT) {
                              // 今年生日未到
                              age--;
                          }
                      }else{
                          // 今年生日未到
                          age--;
                      }
                  }

                  String ageText = "";
                  // A birth date in the future gives a negative count and leaves the text empty;
                  // otherwise the count is formatted by the strAge string resource through the app
                  // context.
                  if (age >= 0) {
                      ageText = app.util.AppProperties.getInstance().getContext().getString(StringIds.strAge, age);
                      Intrinsics.checkNotNullExpressionValue(ageText, "AppUtils.getString(R.string.str_age, age)");
                  }
                  return ageText;
      }
    
    public final String getChineseZodiac(Date date) {
      Intrinsics.checkNotNullParameter(date, "date");
                  String chineseZodiac = "";
                  try {
                      Calendar calendar = Calendar.getInstance();
                      Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
                      calendar.setTime(date);
                      // Only the Gregorian year picks the animal; the day within the year plays
                      // no part.
                      int year = calendar.get(Calendar.YEAR);
                      String[] names = getChineseZodiacNames();
                      // (2024 - 1900) % 12 = 4 picks the fifth name. A year before 1900 that is
                      // not a multiple of 12 away gives a negative index; the exception is caught
                      // below and the result stays empty.
                      chineseZodiac = names[(year - 1900) % names.length];
                  } catch (Exception e) {
                      com.winom.olog.Log.error("ZodiacAgeUtils", "getChineseZodiac ERROR " + date.getTime());
                  }
                  return chineseZodiac;
              }
    
    public final String[] getConstellationNames() {
      return Zodiac.getConstellationNames();
    }
    
    public final String getZodiac(Date date) {
      Intrinsics.checkNotNullParameter(date, "date");
                  String zodiac = "";
                  Calendar calendar = Calendar.getInstance();
                  Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
                  calendar.setTime(date);
                  // The month runs from 0 to 11.
                  int month = calendar.get(Calendar.MONTH);
                  int day = calendar.get(Calendar.DAY_OF_MONTH);
                  try {
                      // 15 January: index 0 and 15 < 20, so the month becomes -1 and wraps to the
                      // last sign below; 25 February: 25 >= 19 keeps index 1.
                      if (day < Zodiac.getConstellationDays()[month].intValue()) {
                          month--;
                      }
                      // 1月起始日之前属于魔羯座（数组末位）
                      if (month < 0) {
                          month = getConstellationNames().length - 1;
                      }
                      zodiac = getConstellationNames()[month];
                  } catch (Exception e) {
                      com.winom.olog.Log.error("ZodiacAgeUtils", "getZodiac ERROR " + date.getTime());
                  }
                  return zodiac;
              }
    
    public final String[] getChineseZodiacNames() {
      return Zodiac.getChineseZodiacNames();
    }
    
    private Companion() {}
    
    /**
     * Reached through the static companion field, which passes null; the marker is ignored.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
