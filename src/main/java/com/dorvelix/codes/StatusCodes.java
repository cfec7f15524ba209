/*
 * A table of int constants with no methods, used by name from other code. Every ERROR_ value is
 * the number in its name with a minus sign, and the ERROR_ constants fall into blocks that each
 * start at a multiple of 500. Many CODE_ values repeat under several ordinal suffixes. All fields
 * are compile-time constants, so Java copies their values into the classes that use them, and a
 * changed value takes effect there only after those classes are recompiled. A class that
 * implements this interface can use the names without the StatusCodes prefix.
 */
package com.dorvelix.codes;

/**
 * Numeric codes; the negative values are error codes.
 */
public interface StatusCodes {

    /**
     * The -1000 block holds two codes. Each ERROR_ name has its own digits and its value is those
     * digits negated, so no two ERROR_ constants share a value, and each ERROR_ value maps back to
     * exactly one name.
     */
    public static final int ERROR_1000 = -1000;
    public static final int ERROR_1001 = -1001;

    /**
     * The -1500 block skips numbers. After -1500 come -1505, -1508, -1509, -1511, -1515 and -1516,
     * then an unbroken run from -1519 to -1530, so values such as -1501 or -1517 have no name
     * here.
     */
    public static final int ERROR_1500 = -1500;
    public static final int ERROR_1505 = -1505;
    public static final int ERROR_1508 = -1508;
    public static final int ERROR_1509 = -1509;
    public static final int ERROR_1511 = -1511;
    public static final int ERROR_1515 = -1515;
    public static final int ERROR_1516 = -1516;
    public static final int ERROR_1519 = -1519;
    public static final int ERROR_1520 = -1520;
    public static final int ERROR_1521 = -1521;
    public static final int ERROR_1522 = -1522;
    public static final int ERROR_1523 = -1523;
    public static final int ERROR_1524 = -1524;
    public static final int ERROR_1525 = -1525;
    public static final int ERROR_1526 = -1526;
    public static final int ERROR_1527 = -1527;
    public static final int ERROR_1528 = -1528;
    public static final int ERROR_1529 = -1529;
    public static final int ERROR_1530 = -1530;

    /**
     * Fourteen codes run without a gap from -2000 to -2013. The values are negative, so a range
     * test written as ERROR_2013 <= v && v <= ERROR_2000 matches exactly the names in this block.
     */
    public static final int ERROR_2000 = -2000;
    public static final int ERROR_2001 = -2001;
    public static final int ERROR_2002 = -2002;
    public static final int ERROR_2003 = -2003;
    public static final int ERROR_2004 = -2004;
    public static final int ERROR_2005 = -2005;
    public static final int ERROR_2006 = -2006;
    public static final int ERROR_2007 = -2007;
    public static final int ERROR_2008 = -2008;
    public static final int ERROR_2009 = -2009;
    public static final int ERROR_2010 = -2010;
    public static final int ERROR_2011 = -2011;
    public static final int ERROR_2012 = -2012;
    public static final int ERROR_2013 = -2013;

    /**
     * Twelve codes run without a gap from -2500 to -2511. The value gets more negative as the
     * suffix grows, so ERROR_2511 is the smallest number in this block.
     */
    public static final int ERROR_2500 = -2500;
    public static final int ERROR_2501 = -2501;
    public static final int ERROR_2502 = -2502;
    public static final int ERROR_2503 = -2503;
    public static final int ERROR_2504 = -2504;
    public static final int ERROR_2505 = -2505;
    public static final int ERROR_2506 = -2506;
    public static final int ERROR_2507 = -2507;
    public static final int ERROR_2508 = -2508;
    public static final int ERROR_2509 = -2509;
    public static final int ERROR_2510 = -2510;
    public static final int ERROR_2511 = -2511;

    /**
     * With 46 codes running from -3000 to -3045 without a gap, this is the second-largest block.
     * Its values are -3000 through -3045.
     */
    public static final int ERROR_3000 = -3000;
    public static final int ERROR_3001 = -3001;
    public static final int ERROR_3002 = -3002;
    public static final int ERROR_3003 = -3003;
    public static final int ERROR_3004 = -3004;
    public static final int ERROR_3005 = -3005;
    public static final int ERROR_3006 = -3006;
    public static final int ERROR_3007 = -3007;
    public static final int ERROR_3008 = -3008;
    public static final int ERROR_3009 = -3009;
    public static final int ERROR_3010 = -3010;
    public static final int ERROR_3011 = -3011;
    public static final int ERROR_3012 = -3012;
    public static final int ERROR_3013 = -3013;
    public static final int ERROR_3014 = -3014;
    public static final int ERROR_3015 = -3015;
    public static final int ERROR_3016 = -3016;
    public static final int ERROR_3017 = -3017;
    public static final int ERROR_3018 = -3018;
    public static final int ERROR_3019 = -3019;
    public static final int ERROR_3020 = -3020;
    public static final int ERROR_3021 = -3021;
    public static final int ERROR_3022 = -3022;
    public static final int ERROR_3023 = -3023;
    public static final int ERROR_3024 = -3024;
    public static final int ERROR_3025 = -3025;
    public static final int ERROR_3026 = -3026;
    public static final int ERROR_3027 = -3027;
    public static final int ERROR_3028 = -3028;
    public static final int ERROR_3029 = -3029;
    public static final int ERROR_3030 = -3030;
    public static final int ERROR_3031 = -3031;
    public static final int ERROR_3032 = -3032;
    public static final int ERROR_3033 = -3033;
    public static final int ERROR_3034 = -3034;
    public static final int ERROR_3035 = -3035;
    public static final int ERROR_3036 = -3036;
    public static final int ERROR_3037 = -3037;
    public static final int ERROR_3038 = -3038;
    public static final int ERROR_3039 = -3039;
    public static final int ERROR_3040 = -3040;
    public static final int ERROR_3041 = -3041;
    public static final int ERROR_3042 = -3042;
    public static final int ERROR_3043 = -3043;
    public static final int ERROR_3044 = -3044;
    public static final int ERROR_3045 = -3045;

    /**
     * This block has eight codes, -3500 to -3507. For any ERROR_ value, rounding its absolute
     * value down to a multiple of 500 gives the first value of its block. For example, 3507 rounds
     * down to 3500, and 3045 rounds down to 3000.
     */
    public static final int ERROR_3500 = -3500;
    public static final int ERROR_3501 = -3501;
    public static final int ERROR_3502 = -3502;
    public static final int ERROR_3503 = -3503;
    public static final int ERROR_3504 = -3504;
    public static final int ERROR_3505 = -3505;
    public static final int ERROR_3506 = -3506;
    public static final int ERROR_3507 = -3507;

    /**
     * Twenty-six codes run without a gap from -4000 to -4025.
     */
    public static final int ERROR_4000 = -4000;
    public static final int ERROR_4001 = -4001;
    public static final int ERROR_4002 = -4002;
    public static final int ERROR_4003 = -4003;
    public static final int ERROR_4004 = -4004;
    public static final int ERROR_4005 = -4005;
    public static final int ERROR_4006 = -4006;
    public static final int ERROR_4007 = -4007;
    public static final int ERROR_4008 = -4008;
    public static final int ERROR_4009 = -4009;
    public static final int ERROR_4010 = -4010;
    public static final int ERROR_4011 = -4011;
    public static final int ERROR_4012 = -4012;
    public static final int ERROR_4013 = -4013;
    public static final int ERROR_4014 = -4014;
    public static final int ERROR_4015 = -4015;
    public static final int ERROR_4016 = -4016;
    public static final int ERROR_4017 = -4017;
    public static final int ERROR_4018 = -4018;
    public static final int ERROR_4019 = -4019;
    public static final int ERROR_4020 = -4020;
    public static final int ERROR_4021 = -4021;
    public static final int ERROR_4022 = -4022;
    public static final int ERROR_4023 = -4023;
    public static final int ERROR_4024 = -4024;
    public static final int ERROR_4025 = -4025;

    /**
     * Apart from the -1000 pair, this is the smallest block: five codes, -4500 to -4504.
     */
    public static final int ERROR_4500 = -4500;
    public static final int ERROR_4501 = -4501;
    public static final int ERROR_4502 = -4502;
    public static final int ERROR_4503 = -4503;
    public static final int ERROR_4504 = -4504;

    /**
     * Twenty-five codes run without a gap from -5000 to -5024. No block starts at -5500, so the
     * next block begins 1000 lower rather than 500.
     */
    public static final int ERROR_5000 = -5000;
    public static final int ERROR_5001 = -5001;
    public static final int ERROR_5002 = -5002;
    public static final int ERROR_5003 = -5003;
    public static final int ERROR_5004 = -5004;
    public static final int ERROR_5005 = -5005;
    public static final int ERROR_5006 = -5006;
    public static final int ERROR_5007 = -5007;
    public static final int ERROR_5008 = -5008;
    public static final int ERROR_5009 = -5009;
    public static final int ERROR_5010 = -5010;
    public static final int ERROR_5011 = -5011;
    public static final int ERROR_5012 = -5012;
    public static final int ERROR_5013 = -5013;
    public static final int ERROR_5014 = -5014;
    public static final int ERROR_5015 = -5015;
    public static final int ERROR_5016 = -5016;
    public static final int ERROR_5017 = -5017;
    public static final int ERROR_5018 = -5018;
    public static final int ERROR_5019 = -5019;
    public static final int ERROR_5020 = -5020;
    public static final int ERROR_5021 = -5021;
    public static final int ERROR_5022 = -5022;
    public static final int ERROR_5023 = -5023;
    public static final int ERROR_5024 = -5024;

    /**
     * The largest block spans -6000 to -6153. That span holds 154 numbers, but three of them have
     * no constant, which leaves 151 names.
     */
    public static final int ERROR_6000 = -6000;
    public static final int ERROR_6001 = -6001;
    public static final int ERROR_6002 = -6002;
    /**
     * The run goes from -6002 straight to -6004. No constant has the value -6003, so mapping that
     * value to a name finds nothing.
     */
    public static final int ERROR_6004 = -6004;
    public static final int ERROR_6005 = -6005;
    public static final int ERROR_6006 = -6006;
    public static final int ERROR_6007 = -6007;
    public static final int ERROR_6008 = -6008;
    public static final int ERROR_6009 = -6009;
    public static final int ERROR_6010 = -6010;
    public static final int ERROR_6011 = -6011;
    public static final int ERROR_6012 = -6012;
    public static final int ERROR_6013 = -6013;
    public static final int ERROR_6014 = -6014;
    public static final int ERROR_6015 = -6015;
    public static final int ERROR_6016 = -6016;
    public static final int ERROR_6017 = -6017;
    public static final int ERROR_6018 = -6018;
    public static final int ERROR_6019 = -6019;
    public static final int ERROR_6020 = -6020;
    public static final int ERROR_6021 = -6021;
    public static final int ERROR_6022 = -6022;
    public static final int ERROR_6023 = -6023;
    public static final int ERROR_6024 = -6024;
    public static final int ERROR_6025 = -6025;
    public static final int ERROR_6026 = -6026;
    public static final int ERROR_6027 = -6027;
    public static final int ERROR_6028 = -6028;
    public static final int ERROR_6029 = -6029;
    public static final int ERROR_6030 = -6030;
    public static final int ERROR_6031 = -6031;
    public static final int ERROR_6032 = -6032;
    public static final int ERROR_6033 = -6033;
    public static final int ERROR_6034 = -6034;
    public static final int ERROR_6035 = -6035;
    public static final int ERROR_6036 = -6036;
    public static final int ERROR_6037 = -6037;
    public static final int ERROR_6038 = -6038;
    public static final int ERROR_6039 = -6039;
    public static final int ERROR_6040 = -6040;
    public static final int ERROR_6041 = -6041;
    public static final int ERROR_6042 = -6042;
    public static final int ERROR_6043 = -6043;
    public static final int ERROR_6044 = -6044;
    public static final int ERROR_6045 = -6045;
    public static final int ERROR_6046 = -6046;
    public static final int ERROR_6047 = -6047;
    public static final int ERROR_6048 = -6048;
    public static final int ERROR_6049 = -6049;
    public static final int ERROR_6050 = -6050;
    public static final int ERROR_6051 = -6051;
    public static final int ERROR_6052 = -6052;
    public static final int ERROR_6053 = -6053;
    public static final int ERROR_6054 = -6054;
    public static final int ERROR_6055 = -6055;
    public static final int ERROR_6056 = -6056;
    public static final int ERROR_6057 = -6057;
    public static final int ERROR_6058 = -6058;
    public static final int ERROR_6059 = -6059;
    public static final int ERROR_6060 = -6060;
    public static final int ERROR_6061 = -6061;
    public static final int ERROR_6062 = -6062;
    public static final int ERROR_6063 = -6063;
    public static final int ERROR_6064 = -6064;
    public static final int ERROR_6065 = -6065;
    public static final int ERROR_6066 = -6066;
    public static final int ERROR_6067 = -6067;
    /**
     * The next value after -6067 is -6069; no constant has the value -6068.
     */
    public static final int ERROR_6069 = -6069;
    public static final int ERROR_6070 = -6070;
    public static final int ERROR_6071 = -6071;
    public static final int ERROR_6072 = -6072;
    /**
     * The value -6073 also has no constant, between -6072 and -6074. From here the run has no gap
     * down to -6153.
     */
    public static final int ERROR_6074 = -6074;
    public static final int ERROR_6075 = -6075;
    public static final int ERROR_6076 = -6076;
    public static final int ERROR_6077 = -6077;
    public static final int ERROR_6078 = -6078;
    public static final int ERROR_6079 = -6079;
    public static final int ERROR_6080 = -6080;
    public static final int ERROR_6081 = -6081;
    public static final int ERROR_6082 = -6082;
    public static final int ERROR_6083 = -6083;
    public static final int ERROR_6084 = -6084;
    public static final int ERROR_6085 = -6085;
    public static final int ERROR_6086 = -6086;
    public static final int ERROR_6087 = -6087;
    public static final int ERROR_6088 = -6088;
    public static final int ERROR_6089 = -6089;
    public static final int ERROR_6090 = -6090;
    public static final int ERROR_6091 = -6091;
    public static final int ERROR_6092 = -6092;
    public static final int ERROR_6093 = -6093;
    public static final int ERROR_6094 = -6094;
    public static final int ERROR_6095 = -6095;
    public static final int ERROR_6096 = -6096;
    public static final int ERROR_6097 = -6097;
    public static final int ERROR_6098 = -6098;
    public static final int ERROR_6099 = -6099;
    public static final int ERROR_6100 = -6100;
    public static final int ERROR_6101 = -6101;
    public static final int ERROR_6102 = -6102;
    public static final int ERROR_6103 = -6103;
    public static final int ERROR_6104 = -6104;
    public static final int ERROR_6105 = -6105;
    public static final int ERROR_6106 = -6106;
    public static final int ERROR_6107 = -6107;
    public static final int ERROR_6108 = -6108;
    public static final int ERROR_6109 = -6109;
    public static final int ERROR_6110 = -6110;
    public static final int ERROR_6111 = -6111;
    public static final int ERROR_6112 = -6112;
    public static final int ERROR_6113 = -6113;
    public static final int ERROR_6114 = -6114;
    public static final int ERROR_6115 = -6115;
    public static final int ERROR_6116 = -6116;
    public static final int ERROR_6117 = -6117;
    public static final int ERROR_6118 = -6118;
    public static final int ERROR_6119 = -6119;
    public static final int ERROR_6120 = -6120;
    public static final int ERROR_6121 = -6121;
    public static final int ERROR_6122 = -6122;
    public static final int ERROR_6123 = -6123;
    public static final int ERROR_6124 = -6124;
    public static final int ERROR_6125 = -6125;
    public static final int ERROR_6126 = -6126;
    public static final int ERROR_6127 = -6127;
    public static final int ERROR_6128 = -6128;
    public static final int ERROR_6129 = -6129;
    public static final int ERROR_6130 = -6130;
    public static final int ERROR_6131 = -6131;
    public static final int ERROR_6132 = -6132;
    public static final int ERROR_6133 = -6133;
    public static final int ERROR_6134 = -6134;
    public static final int ERROR_6135 = -6135;
    public static final int ERROR_6136 = -6136;
    public static final int ERROR_6137 = -6137;
    public static final int ERROR_6138 = -6138;
    public static final int ERROR_6139 = -6139;
    public static final int ERROR_6140 = -6140;
    public static final int ERROR_6141 = -6141;
    public static final int ERROR_6142 = -6142;
    public static final int ERROR_6143 = -6143;
    public static final int ERROR_6144 = -6144;
    public static final int ERROR_6145 = -6145;
    public static final int ERROR_6146 = -6146;
    public static final int ERROR_6147 = -6147;
    public static final int ERROR_6148 = -6148;
    public static final int ERROR_6149 = -6149;
    public static final int ERROR_6150 = -6150;
    public static final int ERROR_6151 = -6151;
    public static final int ERROR_6152 = -6152;
    /**
     * -6153 is the lowest value in the table, so any int below it matches no constant here.
     */
    public static final int ERROR_6153 = -6153;

    /**
     * This is the only constant equal to zero. Every ERROR_ value is below zero and every CODE_
     * value is zero or above, so a sign test alone tells the two groups apart.
     */
    public static final int CODE_0 = 0;

    /**
     * Nine names share the value 1 and differ only in their suffix. A test such as code ==
     * CODE_1_SECOND is just as true for any other CODE_1_ name. Two of these names cannot both be
     * case labels in one switch, because the compiler rejects the second as a duplicate label.
     */
    public static final int CODE_1_FIRST = 1;
    public static final int CODE_1_SECOND = 1;
    public static final int CODE_1_THIRD = 1;
    public static final int CODE_1_FOURTH = 1;
    public static final int CODE_1_FIFTH = 1;
    public static final int CODE_1_SIXTH = 1;
    public static final int CODE_1_SEVENTH = 1;
    public static final int CODE_1_EIGHTH = 1;
    public static final int CODE_1_NINTH = 1;

    /**
     * Five names share the value 2. The number of names per value varies: nine for 1, five here
     * and ten for 3.
     */
    public static final int CODE_2_FIRST = 2;
    public static final int CODE_2_SECOND = 2;
    public static final int CODE_2_THIRD = 2;
    public static final int CODE_2_FOURTH = 2;
    public static final int CODE_2_FIFTH = 2;

    /**
     * Ten names equal 3, more than any other value has. An int of 3 cannot be traced back to one
     * of these names, so code that needs to know which name was meant must pass along more than
     * the value.
     */
    public static final int CODE_3_FIRST = 3;
    public static final int CODE_3_SECOND = 3;
    public static final int CODE_3_THIRD = 3;
    public static final int CODE_3_FOURTH = 3;
    public static final int CODE_3_FIFTH = 3;
    public static final int CODE_3_SIXTH = 3;
    public static final int CODE_3_SEVENTH = 3;
    public static final int CODE_3_EIGHTH = 3;
    public static final int CODE_3_NINTH = 3;
    public static final int CODE_3_TENTH = 3;

    /**
     * Six names equal 4, so CODE_4_FIRST through CODE_4_SIXTH can be swapped for one another
     * anywhere only the value is compared.
     */
    public static final int CODE_4_FIRST = 4;
    public static final int CODE_4_SECOND = 4;
    public static final int CODE_4_THIRD = 4;
    public static final int CODE_4_FOURTH = 4;
    public static final int CODE_4_FIFTH = 4;
    public static final int CODE_4_SIXTH = 4;

    /**
     * Six names equal 5. Up to here the values cover 0 to 5 with no gap.
     */
    public static final int CODE_5_FIRST = 5;
    public static final int CODE_5_SECOND = 5;
    public static final int CODE_5_THIRD = 5;
    public static final int CODE_5_FOURTH = 5;
    public static final int CODE_5_FIFTH = 5;
    public static final int CODE_5_SIXTH = 5;

    /**
     * This value has a single name, so it carries no suffix. After it the values skip 7, 8 and 10.
     */
    public static final int CODE_6 = 6;

    /**
     * Two names share the value 9.
     */
    public static final int CODE_9_FIRST = 9;
    public static final int CODE_9_SECOND = 9;

    /**
     * Three names share the value 11.
     */
    public static final int CODE_11_FIRST = 11;
    public static final int CODE_11_SECOND = 11;
    public static final int CODE_11_THIRD = 11;

    /**
     * Two names share the value 12, the last value below 256 that has more than one name.
     */
    public static final int CODE_12_FIRST = 12;
    public static final int CODE_12_SECOND = 12;

    /**
     * From here on, each value has one name with no suffix. No constant has the value 15, 19, 20
     * or anything from 22 to 30, so these values do not form a dense range.
     */
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_21 = 21;
    public static final int CODE_31 = 31;
    public static final int CODE_32 = 32;
    public static final int CODE_33 = 33;
    public static final int CODE_34 = 34;

    /**
     * A separate run from 256 to 261. No constant has a value between 35 and 255.
     */
    public static final int CODE_256 = 256;
    public static final int CODE_257 = 257;
    public static final int CODE_258 = 258;
    /**
     * Two names share the value 259, the only repeated value in this run, so they clash in a
     * switch the same way the CODE_1_ names do.
     */
    public static final int CODE_259_FIRST = 259;
    public static final int CODE_259_SECOND = 259;
    public static final int CODE_260 = 260;
    public static final int CODE_261 = 261;

    /**
     * Each decimal literal equals the hexadecimal number in its name. 0x01000001 is 16777216 plus
     * 1, which is 16777217, and the next three names add 2, 3 and 4. The compiler does not check a
     * name against its literal, so the two can drift apart without any error.
     */
    public static final int CODE_0X01000001 = 16777217;
    public static final int CODE_0X01000002 = 16777218;
    public static final int CODE_0X01000003 = 16777219;
    public static final int CODE_0X01000004 = 16777220;

    /**
     * These follow the same pattern from 0x02000100, which is 33554688. Adding 1 through 5 gives
     * 33554689 through 33554693, the largest value in the table and well within the int range.
     */
    public static final int CODE_0X02000101 = 33554689;
    public static final int CODE_0X02000102 = 33554690;
    public static final int CODE_0X02000103 = 33554691;
    public static final int CODE_0X02000104 = 33554692;
    public static final int CODE_0X02000105 = 33554693;

}
