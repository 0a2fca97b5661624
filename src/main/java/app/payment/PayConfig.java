/*
 * Holds app-wide payment settings as static fields: mutable price and plan values that other code
 * can change at runtime, plan catalogues kept as delimited strings, and fixed account identifiers
 * plus a long encoded constant. Nothing here computes anything; readers read the values directly
 * or split the strings themselves.
 */
package app.payment;

public class PayConfig
{
  /**
   * These non-final statics are shared by the whole process and are not persisted, so each new
   * process starts again from these literals.
   */
  public static float basePrice = 19.8f;
  public static int defaultPlan = 1;
  public static int vipLevel = 0;
  public static int payType = 0;
  
  /**
   * Starts as an empty string rather than null, so string operations on it do not need a null
   * check.
   */
  public static String orderNote = "";
  /**
   * Matches the day count of the first entry in vipPlanList, 183.
   */
  public static int halfYearDays = 183;

  // 套餐格式：价格:价格:价格^天数^名称，多个套餐以 | 分隔
  public static String vipPlanList = "19.6:19.6:36.8^183^半年包(183天)|29.6:29.6:68.8^365^1年包(365天)|39.6:39.6:98.8^1095^3年包(1095天)";

  /**
   * Holds exactly the same text as vipPlanList. Splitting on |, then ^, then : gives three
   * entries; the first yields prices 19.6, 19.6 and 36.8, then 183 days.
   */
  public static String vipPlanListAlt = "19.6:19.6:36.8^183^半年包(183天)|29.6:29.6:68.8^365^1年包(365天)|39.6:39.6:98.8^1095^3年包(1095天)";

  /**
   * Declared static final with literal values, so they are compile-time constants that Java
   * inlines into callers; changing one means recompiling every class that uses it.
   */
  public static final String wxAppId = "YOUR_WECHAT_APP_ID";
  public static final String partnerId = "YOUR_WECHAT_PARTNER_ID";
  public static final String secretKey = "YOUR_WECHAT_API_KEY";
  public static final String sampleCode = "123123";
  public static final String sampleCodeAlt = "1231231";
  public static final String tag = "AAA";
  public static final String alipayAppId = "YOUR_ALIPAY_APP_ID";
  /**
   * Built as one concatenated literal in which every segment ends in a newline, so the line breaks
   * are part of the value.
   */
  public static final String encodedData = "/RI75Pma2kmE4t58LpayNTOhnku+W9xU4zDku40E7hwKVG+tSNEq6CdcVTfXfYv2UlkfiVufUYMn\n" +
          "wO7q9UGW++qTXiGH/JBrjAB3k7LdAG0w1wTApE0+fNfPM14dtfpVBf4G7P1GALxPdh9p2BruYHWN\n" +
          "R4exSPDcX0sd+wFlkRooaf3wlSHnaa/l04ehZKStw8B8gU0+GCkHSYX1GBFFe2g1a/VwCjhPLqal\n" +
          "kAvpyMqAEih9xMs8ZGTJz89umjDaGTzlj6Xb9aRDHzfkikcBBYQxVDWgkpsgdxF2lStB4M716q42\n" +
          "7ezD9Zm+Xkms6VZN7FV9j6MEbNnqs836ZYdT8nK6EWx7j/FCfmYnK1HKDijjh4OP1VpxgBIoTyp5\n" +
          "sEDTOPfOYEVHDb5Xu6kb7oG/SEyDobMuy+KEOF0kT3Kt/nZzYwWcICv8JK5fcXs+fBwiLJcl/3yN\n" +
          "IIoDAK75+D9ccyV0E++KsimPUsQbt+I24Vsgzo4t8LyacLzVDI72NctNGFhR4Ds0Q5xhbhno7U+M\n" +
          "0GvRZLRLVKyVEB0wslXF0ItxU8eny1Lh9kc+COROYakXaS5h95IOLWrP9w+B1ZzjXm8R2x0lhSmc\n" +
          "IrBLY7JufdVRNmqJIykA/pN4TthkFXwst7hySYT2aPsDJfYfKCsyGoFaGbc+RkmuL0ml+3EPCEbY\n" +
          "Gybgt1P1Fynn568xYzTeauoEYoOgQgImKSDYEvCObDUn6qysOz34CkrwUe4nxqEGrnU9G+3o2Jpc\n" +
          "U8wPH9Z73hupi8W9WflSQ79fiMI9hQy/DBPFQ0ltXpr/Uauujjm0l+8FkdOS903yILmIGPgNPY/p\n" +
          "KcLIDiDLIcTOlX+YHzdXGo5+0OZP1k1jMMGXbxI9AbmmZuf0l/grdXZQnoeBbg0Zy22emrvkQLDA\n" +
          "Mo/zwK1lXag26dAcEuQYFOv99lQA/EXmRJdA2lXp8DbmBL/r2Gbnsw18pEogamoxKX4cFrP7ChgR\n" +
          "CkSVZsXshev4wV9xma2f7wnj5Ptp8sgIWtIKA0HqdpfpAgK0wXz6FWbF53fYbsl2V2393gqDH/5T\n" +
          "KskSwK+uKiexdIWJ/a89OJh0U8Xh+97AHgu59o/ZxT6Q2IzafUZ0mRyiEtMi1aT8xXr1ztHJH45E\n" +
          "eL4YD9/VhOCQCAerw49sqaS/CbXPG8MgELemgfShWZuwsMBNkQrZh9EoPnVZCQu8OdcLkZJZDYLt\n" +
          "i/dPNplZwz/X79qw/8hkCsT/Fhqt859OT+TaATsZnRCNV06+YIh/JGCLz71oGcdhf3oSrEyZCYKI\n" +
          "FigMo5FhjAZZlpGUorwZ0fnXlfqHVOuxAkz6eJkW2cJW4D8wFRBnRYQB5/w+nXKpWcptyWLfETGt\n" +
          "hHeV9Et3ZnTjwHpCABWHyZjTIbgPmQwqVX6LXMnoHKKsg49tzhx6TtqSoNXYTQZMjiZXiV9+Sf+I\n" +
          "xAAKlMJulG3Zc5UNwCcF0AhCDV9BvKymnDa15joWvCdFvtA0y6yoHO2zps7OZF7F+CF6N2+BQ+Sr\n" +
          "prWfjohUMyDKyQUU4ehT2JsBaPNVMo4+qIav6y5chhNSKco/7lI5wp0KctaaLJDd5WJMkwmbTca8\n" +
          "Ue2l5CYXyc3TyEeDv5I9Se31hVr6Wi1CELjMDJs1YKLLacyDxDic33lQuhknDjhapYEYXOqw3nAQ\n" +
          "n5Nrh8nnIfYoHo8yLCw8eBeggtqz9KPm0gMcJ6wMWa3vS9dpZPsOwJIiWZUZQHEv/uNR0w0tCVCl\n" +
          "cvQ5DI7okA23WBIpHOjbMr2/4+0SDHTK77HLZnqVxYaT6l+wgHXmzUSnWZu2/GTNBS1ONKSUSgCT\n" +
          "Fegoxnpy27jOX+WHdQviDHV+m+Xv0k0kVWM49FayZAlmv3d80sYKvb5ftIQzjMAfgUmEb7jp74IQ\n" +
          "4E2HWlGuZ64K3O+IolZv3S+83kiMbN78yc6W9ltvjt+1kMOrt2WbsSrzgzU8sTLCHhZLwNMk0ei5\n" +
          "uM2sTPLc6H1AGdepJIxf+dZVguA2M4tK//VHYC2QUIcNfzRPMhLMyxALg6U1o2z1cnb8VbGQkSxP\n" +
          "0ajmqg9RGveoJonY5D0RXE6aLvLsTDz8sTEspY/OU7dKQjstJKqAG6ohVXVLWjx5l4iiLaAYw0M2\n" +
          "3oPyLBmtGFGODp46z3kI8xbyWfknLjrMiJr1/7zEjvSSM6YB\n";

}
