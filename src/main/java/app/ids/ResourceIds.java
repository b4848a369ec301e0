/*
 * Holds fixed integer tables: each styleableN array lists attribute values, and each
 * styleableNIndexM constant is the position M of an entry in the array with the same N, so
 * styleableN[styleableNIndexM] yields that entry. Nothing is computed at run time, and the class
 * has no methods and no instance state. An index constant is tied to its array only by the shared
 * number in its name and by the order of the array's entries. Editing an array therefore means
 * re-checking every index constant with the same number. Some positions have no index constant.
 */
package app.ids;

/** Styleable attribute arrays and the indices of the attributes within them. */
public final class ResourceIds {
  // Attribute indices

  public static final int styleable0Index0 = 0;

  /**
   * styleable0 has two entries, so its two constants cover every position. One constant per
   * position also holds for styleable3, 4, 5, 6, 8 to 12, 14, 16 to 23, 25 to 29, 31 and 33.
   */
  public static final int styleable0Index1 = 1;

  /**
   * These are indices 0 to 11 for styleable1, which holds 13 entries; position 12 (value
   * 2130969351) has no constant. As compile-time constants, these values are copied by Java into
   * the classes that use them, so a changed number reaches callers only after they are recompiled.
   */
  public static final int styleable1Index0 = 0;

  public static final int styleable1Index1 = 1;

  public static final int styleable1Index2 = 2;

  public static final int styleable1Index3 = 3;

  public static final int styleable1Index4 = 4;

  public static final int styleable1Index5 = 5;

  public static final int styleable1Index6 = 6;

  public static final int styleable1Index7 = 7;

  public static final int styleable1Index8 = 8;

  public static final int styleable1Index9 = 9;

  public static final int styleable1Index10 = 10;

  public static final int styleable1Index11 = 11;

  /**
   * styleable2 has 42 entries at positions 0 to 41. Each constant equals its entry's position: for
   * example, styleable2Index7 = 7 selects 2130968723, the eighth value in the array.
   */
  public static final int styleable2Index0 = 0;

  public static final int styleable2Index1 = 1;

  public static final int styleable2Index2 = 2;

  public static final int styleable2Index3 = 3;

  public static final int styleable2Index4 = 4;

  public static final int styleable2Index5 = 5;

  public static final int styleable2Index6 = 6;

  public static final int styleable2Index7 = 7;

  public static final int styleable2Index8 = 8;

  public static final int styleable2Index9 = 9;

  public static final int styleable2Index10 = 10;

  public static final int styleable2Index11 = 11;

  public static final int styleable2Index12 = 12;

  public static final int styleable2Index13 = 13;

  public static final int styleable2Index14 = 14;

  public static final int styleable2Index15 = 15;

  public static final int styleable2Index16 = 16;

  public static final int styleable2Index17 = 17;

  public static final int styleable2Index18 = 18;

  public static final int styleable2Index19 = 19;

  public static final int styleable2Index20 = 20;

  public static final int styleable2Index21 = 21;

  public static final int styleable2Index22 = 22;

  public static final int styleable2Index23 = 23;

  public static final int styleable2Index24 = 24;

  public static final int styleable2Index25 = 25;

  public static final int styleable2Index26 = 26;

  public static final int styleable2Index27 = 27;

  public static final int styleable2Index28 = 28;

  public static final int styleable2Index29 = 29;

  public static final int styleable2Index30 = 30;

  public static final int styleable2Index31 = 31;

  public static final int styleable2Index32 = 32;

  public static final int styleable2Index33 = 33;

  public static final int styleable2Index34 = 34;

  public static final int styleable2Index35 = 35;

  public static final int styleable2Index36 = 36;

  public static final int styleable2Index37 = 37;

  /**
   * The sequence jumps from 37 to 39, so position 38 of styleable2, which holds 2130969348, has no
   * named constant.
   */
  public static final int styleable2Index39 = 39;

  public static final int styleable2Index40 = 40;

  public static final int styleable2Index41 = 41;

  /**
   * styleable3Index0 to styleable3Index6 line up with the seven entries of styleable3. Adding an
   * entry at the front of that array would shift every one of them by one.
   */
  public static final int styleable3Index0 = 0;

  public static final int styleable3Index1 = 1;

  public static final int styleable3Index2 = 2;

  public static final int styleable3Index3 = 3;

  public static final int styleable3Index4 = 4;

  public static final int styleable3Index5 = 5;

  public static final int styleable3Index6 = 6;

  public static final int styleable4Index0 = 0;

  public static final int styleable4Index1 = 1;

  public static final int styleable5Index0 = 0;

  public static final int styleable5Index1 = 1;

  public static final int styleable5Index2 = 2;

  public static final int styleable6Index0 = 0;

  public static final int styleable6Index1 = 1;

  /**
   * styleable7 holds 17 entries. Constants cover positions 0 to 12 and 15 to 16, while positions
   * 13 and 14 (values 2130969348 and 2130969351) have none.
   */
  public static final int styleable7Index0 = 0;

  public static final int styleable7Index1 = 1;

  public static final int styleable7Index2 = 2;

  public static final int styleable7Index3 = 3;

  public static final int styleable7Index4 = 4;

  public static final int styleable7Index5 = 5;

  public static final int styleable7Index6 = 6;

  public static final int styleable7Index7 = 7;

  public static final int styleable7Index8 = 8;

  public static final int styleable7Index9 = 9;

  public static final int styleable7Index10 = 10;

  public static final int styleable7Index11 = 11;

  public static final int styleable7Index12 = 12;

  /**
   * After the gap, styleable7Index15 reads 2130969358 and styleable7Index16 reads 2130969552, the
   * last entry of the array.
   */
  public static final int styleable7Index15 = 15;

  public static final int styleable7Index16 = 16;

  public static final int styleable8Index0 = 0;

  public static final int styleable9Index0 = 0;

  public static final int styleable9Index1 = 1;

  public static final int styleable10Index0 = 0;

  public static final int styleable10Index1 = 1;

  public static final int styleable10Index2 = 2;

  public static final int styleable11Index0 = 0;

  public static final int styleable11Index1 = 1;

  public static final int styleable11Index2 = 2;

  public static final int styleable11Index3 = 3;

  public static final int styleable12Index0 = 0;

  /**
   * styleable13 holds 21 entries, and its constants cover positions 0 to 16, 19 and 20. Positions
   * 17 and 18 (2130969348 and 2130969351) have no constant.
   */
  public static final int styleable13Index0 = 0;

  public static final int styleable13Index1 = 1;

  public static final int styleable13Index2 = 2;

  public static final int styleable13Index3 = 3;

  public static final int styleable13Index4 = 4;

  public static final int styleable13Index5 = 5;

  public static final int styleable13Index6 = 6;

  public static final int styleable13Index7 = 7;

  public static final int styleable13Index8 = 8;

  public static final int styleable13Index9 = 9;

  public static final int styleable13Index10 = 10;

  public static final int styleable13Index11 = 11;

  public static final int styleable13Index12 = 12;

  public static final int styleable13Index13 = 13;

  public static final int styleable13Index14 = 14;

  public static final int styleable13Index15 = 15;

  public static final int styleable13Index16 = 16;

  public static final int styleable13Index19 = 19;

  public static final int styleable13Index20 = 20;

  public static final int styleable14Index0 = 0;

  public static final int styleable14Index1 = 1;

  public static final int styleable14Index2 = 2;

  /**
   * Numbering for styleable15 starts at 1. The array has 10 entries, and positions 0 (16843277)
   * and 5 (2130969246) have no constant.
   */
  public static final int styleable15Index1 = 1;

  public static final int styleable15Index2 = 2;

  public static final int styleable15Index3 = 3;

  public static final int styleable15Index4 = 4;

  public static final int styleable15Index6 = 6;

  public static final int styleable15Index7 = 7;

  public static final int styleable15Index8 = 8;

  public static final int styleable15Index9 = 9;

  /**
   * styleable16 starts with the values 16843191 to 16843194, which also sit at positions 1 to 4 of
   * styleable13. Its own constants count from 0, so styleable16Index0 and styleable13Index1 reach
   * the same value in different arrays.
   */
  public static final int styleable16Index0 = 0;

  public static final int styleable16Index1 = 1;

  public static final int styleable16Index2 = 2;

  public static final int styleable16Index3 = 3;

  public static final int styleable16Index4 = 4;

  public static final int styleable16Index5 = 5;

  public static final int styleable16Index6 = 6;

  public static final int styleable16Index7 = 7;

  public static final int styleable16Index8 = 8;

  public static final int styleable16Index9 = 9;

  /**
   * styleable17 and styleable18 hold identical two-entry arrays, so their constants match and read
   * the same values. They are still separate arrays, and either one can change without the other.
   */
  public static final int styleable17Index0 = 0;

  public static final int styleable17Index1 = 1;

  public static final int styleable18Index0 = 0;

  public static final int styleable18Index1 = 1;

  public static final int styleable19Index0 = 0;

  public static final int styleable19Index1 = 1;

  public static final int styleable20Index0 = 0;

  public static final int styleable20Index1 = 1;

  public static final int styleable20Index2 = 2;

  public static final int styleable21Index0 = 0;

  public static final int styleable21Index1 = 1;

  public static final int styleable21Index2 = 2;

  public static final int styleable22Index0 = 0;

  public static final int styleable22Index1 = 1;

  public static final int styleable23Index0 = 0;

  /**
   * styleable24 holds 23 entries, and its constants stop at 20. Positions 21 and 22 (2130969348
   * and 2130969351) have no named index.
   */
  public static final int styleable24Index0 = 0;

  public static final int styleable24Index1 = 1;

  public static final int styleable24Index2 = 2;

  public static final int styleable24Index3 = 3;

  public static final int styleable24Index4 = 4;

  public static final int styleable24Index5 = 5;

  public static final int styleable24Index6 = 6;

  public static final int styleable24Index7 = 7;

  public static final int styleable24Index8 = 8;

  public static final int styleable24Index9 = 9;

  public static final int styleable24Index10 = 10;

  public static final int styleable24Index11 = 11;

  public static final int styleable24Index12 = 12;

  public static final int styleable24Index13 = 13;

  public static final int styleable24Index14 = 14;

  public static final int styleable24Index15 = 15;

  public static final int styleable24Index16 = 16;

  public static final int styleable24Index17 = 17;

  public static final int styleable24Index18 = 18;

  public static final int styleable24Index19 = 19;

  public static final int styleable24Index20 = 20;

  public static final int styleable25Index0 = 0;

  public static final int styleable26Index0 = 0;

  public static final int styleable27Index0 = 0;

  public static final int styleable28Index0 = 0;

  public static final int styleable28Index1 = 1;

  public static final int styleable28Index2 = 2;

  public static final int styleable28Index3 = 3;

  public static final int styleable28Index4 = 4;

  public static final int styleable28Index5 = 5;

  public static final int styleable28Index6 = 6;

  public static final int styleable28Index7 = 7;

  public static final int styleable28Index8 = 8;

  public static final int styleable28Index9 = 9;

  public static final int styleable29Index0 = 0;

  public static final int styleable29Index1 = 1;

  public static final int styleable29Index2 = 2;

  public static final int styleable29Index3 = 3;

  public static final int styleable29Index4 = 4;

  public static final int styleable29Index5 = 5;

  public static final int styleable29Index6 = 6;

  public static final int styleable29Index7 = 7;

  /**
   * styleable30 holds 16 entries, and its constants cover positions 0 to 10, 12 and 14. Positions
   * 11, 13 and 15 have none.
   */
  public static final int styleable30Index0 = 0;

  public static final int styleable30Index1 = 1;

  public static final int styleable30Index2 = 2;

  public static final int styleable30Index3 = 3;

  public static final int styleable30Index4 = 4;

  public static final int styleable30Index5 = 5;

  public static final int styleable30Index6 = 6;

  public static final int styleable30Index7 = 7;

  public static final int styleable30Index8 = 8;

  public static final int styleable30Index9 = 9;

  public static final int styleable30Index10 = 10;

  public static final int styleable30Index12 = 12;

  public static final int styleable30Index14 = 14;

  public static final int styleable31Index0 = 0;

  /**
   * styleable32 is the largest table, with 63 entries. Its constants cover positions 0 to 52 and
   * 55 to 62.
   */
  public static final int styleable32Index0 = 0;

  public static final int styleable32Index1 = 1;

  public static final int styleable32Index2 = 2;

  public static final int styleable32Index3 = 3;

  public static final int styleable32Index4 = 4;

  public static final int styleable32Index5 = 5;

  public static final int styleable32Index6 = 6;

  public static final int styleable32Index7 = 7;

  public static final int styleable32Index8 = 8;

  public static final int styleable32Index9 = 9;

  public static final int styleable32Index10 = 10;

  public static final int styleable32Index11 = 11;

  public static final int styleable32Index12 = 12;

  public static final int styleable32Index13 = 13;

  public static final int styleable32Index14 = 14;

  public static final int styleable32Index15 = 15;

  public static final int styleable32Index16 = 16;

  public static final int styleable32Index17 = 17;

  public static final int styleable32Index18 = 18;

  public static final int styleable32Index19 = 19;

  public static final int styleable32Index20 = 20;

  public static final int styleable32Index21 = 21;

  public static final int styleable32Index22 = 22;

  public static final int styleable32Index23 = 23;

  public static final int styleable32Index24 = 24;

  public static final int styleable32Index25 = 25;

  public static final int styleable32Index26 = 26;

  public static final int styleable32Index27 = 27;

  public static final int styleable32Index28 = 28;

  public static final int styleable32Index29 = 29;

  public static final int styleable32Index30 = 30;

  public static final int styleable32Index31 = 31;

  public static final int styleable32Index32 = 32;

  public static final int styleable32Index33 = 33;

  public static final int styleable32Index34 = 34;

  public static final int styleable32Index35 = 35;

  public static final int styleable32Index36 = 36;

  public static final int styleable32Index37 = 37;

  public static final int styleable32Index38 = 38;

  public static final int styleable32Index39 = 39;

  public static final int styleable32Index40 = 40;

  public static final int styleable32Index41 = 41;

  public static final int styleable32Index42 = 42;

  public static final int styleable32Index43 = 43;

  public static final int styleable32Index44 = 44;

  public static final int styleable32Index45 = 45;

  public static final int styleable32Index46 = 46;

  public static final int styleable32Index47 = 47;

  public static final int styleable32Index48 = 48;

  public static final int styleable32Index49 = 49;

  public static final int styleable32Index50 = 50;

  public static final int styleable32Index51 = 51;

  public static final int styleable32Index52 = 52;

  /**
   * The jump from 52 to 55 skips positions 53 and 54, which hold 2130969348 and 2130969351. The
   * same pair of values also lacks constants in styleable7, styleable13 and styleable24.
   */
  public static final int styleable32Index55 = 55;

  public static final int styleable32Index56 = 56;

  public static final int styleable32Index57 = 57;

  public static final int styleable32Index58 = 58;

  public static final int styleable32Index59 = 59;

  public static final int styleable32Index60 = 60;

  public static final int styleable32Index61 = 61;

  public static final int styleable32Index62 = 62;

  /**
   * styleable33 begins with 16842804, which is also the first entry of styleable2 and styleable21.
   * Index0 of each of these three arrays therefore reads the same value.
   */
  public static final int styleable33Index0 = 0;

  public static final int styleable33Index1 = 1;

  public static final int styleable33Index2 = 2;

  // TypedArray attributes

  public static final int[] styleable0 = {
      2130969151,
      2130969152,
  };

  /**
   * Every array in this class lists its values in ascending order, and the Index constants name
   * positions in that order. A new value placed in sorted order moves every later entry one step
   * to the right. After that, each later Index constant points at the entry that used to come
   * before its target.
   */
  public static final int[] styleable1 = {
      16843840,
      2130968650,
      2130968661,
      2130968662,
      2130968663,
      2130968664,
      2130968665,
      2130968667,
      2130968668,
      2130968669,
      2130968999,
      2130969348,
      2130969351,
  };

  /**
   * The same number can appear in several arrays at different positions. For example, 2130969348
   * is at position 11 in styleable1 and at position 37 in styleable2, so an index constant only
   * means something together with the array whose number it carries.
   */
  public static final int[] styleable2 = {
      16842804,
      16842901,
      16842904,
      16842923,
      16843039,
      16843087,
      16843237,
      2130968723,
      2130968724,
      2130968727,
      2130968728,
      2130968730,
      2130968731,
      2130968732,
      2130968734,
      2130968735,
      2130968736,
      2130968737,
      2130968738,
      2130968739,
      2130968740,
      2130968745,
      2130968746,
      2130968747,
      2130968749,
      2130968759,
      2130968760,
      2130968761,
      2130968762,
      2130968763,
      2130968764,
      2130968765,
      2130968928,
      2130969010,
      2130969022,
      2130969027,
      2130969328,
      2130969348,
      2130969351,
      2130969358,
      2130969476,
      2130969480,
  };

  public static final int[] styleable3 = {
      2130968722,
      2130968741,
      2130968742,
      2130968743,
      2130969346,
      2130969365,
      2130969367,
  };

  public static final int[] styleable4 = {
      2130968755,
      2130968758,
  };

  public static final int[] styleable5 = {
      2130968756,
      2130969201,
      2130969347,
  };

  public static final int[] styleable6 = {
      2130968659,
      2130968660,
  };

  /**
   * Entry 0 (16842766) is also entry 0 of styleable32, where styleable32Index0 reads it.
   */
  public static final int[] styleable7 = {
      16842766,
      2130968650,
      2130968651,
      2130968670,
      2130968915,
      2130968928,
      2130968955,
      2130968956,
      2130969010,
      2130969020,
      2130969211,
      2130969310,
      2130969328,
      2130969348,
      2130969351,
      2130969358,
      2130969552,
  };

  /**
   * The single entry 2130968659 is also position 0 of styleable6. The only valid index is
   * styleable8Index0 = 0; any larger index throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] styleable8 = {
      2130968659,
  };

  public static final int[] styleable9 = {
      2130969069,
      2130969157,
  };

  public static final int[] styleable10 = {
      16843017,
      16843264,
      2130968995,
  };

  public static final int[] styleable11 = {
      2130968643,
      2130968644,
      2130968645,
      2130968646,
  };

  public static final int[] styleable12 = {
      16843296,
  };

  public static final int[] styleable13 = {
      16842964,
      16843191,
      16843192,
      16843193,
      16843194,
      16843237,
      2130968650,
      2130968651,
      2130968827,
      2130968915,
      2130969021,
      2130969023,
      2130969024,
      2130969025,
      2130969028,
      2130969029,
      2130969328,
      2130969348,
      2130969351,
      2130969397,
      2130969398,
  };

  public static final int[] styleable14 = {
      2130968721,
      2130969346,
      2130969367,
  };

  /**
   * Entries 1 to 4 (2130968866 to 2130968869) are consecutive values, so inserting one between
   * them would shift styleable15Index2 through styleable15Index9.
   */
  public static final int[] styleable15 = {
      16843277,
      2130968866,
      2130968867,
      2130968868,
      2130968869,
      2130969246,
      2130969318,
      2130969579,
      2130969580,
      2130969581,
  };

  public static final int[] styleable16 = {
      16843191,
      16843192,
      16843193,
      16843194,
      2130969053,
      2130969062,
      2130969063,
      2130969070,
      2130969071,
      2130969075,
  };

  public static final int[] styleable17 = {
      2130968700,
      2130969553,
  };

  public static final int[] styleable18 = {
      2130968700,
      2130969553,
  };

  /**
   * This array holds exactly the pair 2130969348 and 2130969351, which also sits at positions 11
   * and 12 of styleable1. styleable19Index0 reads the same value as styleable1Index11.
   */
  public static final int[] styleable19 = {
      2130969348,
      2130969351,
  };

  /**
   * styleable20 and styleable21 differ only in their first entry (16843958 versus 16842804).
   * Positions 1 and 2 hold equal values in both, so Index1 and Index2 of the two arrays read the
   * same numbers.
   */
  public static final int[] styleable20 = {
      16843958,
      16844159,
      2130969156,
  };

  public static final int[] styleable21 = {
      16842804,
      16844159,
      2130969156,
  };

  public static final int[] styleable22 = {
      2130968757,
      2130969078,
  };

  public static final int[] styleable23 = {
      2130969241,
  };

  /**
   * Entries 11 and 12 (2130969062 and 2130969063) also sit at positions 5 and 6 of styleable16.
   * The matching constants therefore differ between the arrays: styleable24Index11 and
   * styleable16Index5 read the same value.
   */
  public static final int[] styleable24 = {
      16842964,
      16842973,
      16843039,
      2130968915,
      2130969003,
      2130969052,
      2130969054,
      2130969056,
      2130969057,
      2130969058,
      2130969059,
      2130969062,
      2130969063,
      2130969064,
      2130969065,
      2130969066,
      2130969067,
      2130969068,
      2130969072,
      2130969075,
      2130969216,
      2130969348,
      2130969351,
  };

  public static final int[] styleable25 = {
      2130969201,
  };

  public static final int[] styleable26 = {
      2130969048,
  };

  public static final int[] styleable27 = {
      2130968666,
  };

  public static final int[] styleable28 = {
      2130968822,
      2130968823,
      2130968824,
      2130968825,
      2130968826,
      2130968828,
      2130968829,
      2130968830,
      2130968831,
      2130968832,
  };

  public static final int[] styleable29 = {
      16843039,
      2130968608,
      2130968626,
      2130968647,
      2130968650,
      2130968651,
      2130968915,
      2130969207,
  };

  /**
   * The highest constant, styleable30Index14, reads 2130969451. The last entry, 2130969479 at
   * position 15, has no named index.
   */
  public static final int[] styleable30 = {
      16842901,
      16842902,
      16842903,
      16842904,
      16842906,
      16842907,
      16843105,
      16843106,
      16843107,
      16843108,
      16843692,
      16844165,
      2130968985,
      2130968993,
      2130969451,
      2130969479,
  };

  public static final int[] styleable31 = {
      2130969477,
  };

  /**
   * With 63 values, valid indices run from 0 to 62, and styleable32Index62 reads the last entry,
   * 2130969407. Because the list is long, any insertion near the front shifts dozens of constants.
   */
  public static final int[] styleable32 = {
      16842766,
      16842906,
      16843088,
      2130968676,
      2130968677,
      2130968678,
      2130968679,
      2130968680,
      2130968681,
      2130968682,
      2130968683,
      2130968684,
      2130968685,
      2130968686,
      2130968833,
      2130968834,
      2130968835,
      2130968836,
      2130968837,
      2130968838,
      2130968920,
      2130968921,
      2130968922,
      2130968923,
      2130968924,
      2130968925,
      2130968931,
      2130968932,
      2130968933,
      2130968934,
      2130968935,
      2130968936,
      2130968937,
      2130968940,
      2130969005,
      2130969006,
      2130969007,
      2130969008,
      2130969013,
      2130969014,
      2130969015,
      2130969016,
      2130969272,
      2130969273,
      2130969274,
      2130969275,
      2130969276,
      2130969288,
      2130969289,
      2130969290,
      2130969306,
      2130969307,
      2130969308,
      2130969348,
      2130969351,
      2130969383,
      2130969384,
      2130969385,
      2130969386,
      2130969387,
      2130969405,
      2130969406,
      2130969407,
  };

  /**
   * This array has three entries, matched one for one by styleable33Index0 to styleable33Index2.
   */
  public static final int[] styleable33 = {
      16842804,
      2130968926,
      2130968927,
  };

}
