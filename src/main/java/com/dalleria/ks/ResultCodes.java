/*
 * Declares a flat table of named int constants and nothing else: no methods, no grouping and no
 * lookup from a value back to a name. Each field is a constant variable set from a literal, so any
 * class that reads one gets the number copied in at compile time, and changing a value here means
 * recompiling every class that uses it. The values fall into separate clusters: zero, negatives
 * between -1000 and -6153, small positives up to 34, a run from 256 to 261, and two runs of large
 * positives. Many names share a value, so a value alone does not identify one name. Declaration
 * order does not follow numeric order, so finding a free or neighbouring value means scanning the
 * whole list.
 */
package com.dalleria.ks;

/**
 * Interface fields are implicitly public, static and final. A class can read these as
 * ResultCodes.CODE_nnn, through a static import, or unqualified by implementing the interface,
 * which also makes the names part of that class's own type.
 */
public interface ResultCodes {
  /**
   * Every negative constant lies between -1000 and -6153, and every non-negative one is 0 or
   * above. A test such as code < 0 therefore separates this whole group from CODE_002 and from the
   * positive clusters, which start at 1.
   */
  public static final  int CODE_001=-4501;
  /**
   * CODE_002 is the only constant equal to 0. The zero default of an uninitialised int field or
   * array slot therefore matches this name and no other.
   */
  public static final  int CODE_002=0;
  public static final  int CODE_003=-2010;
  public static final  int CODE_004=-6096;
  public static final  int CODE_005=-1516;
  public static final  int CODE_006=-6091;
  public static final  int CODE_007=-1500;
  public static final  int CODE_008=-6119;
  public static final  int CODE_009=-5016;
  public static final  int CODE_010=-6082;
  public static final  int CODE_011=-3009;
  /**
   * CODE_012 ends a run of four consecutive values, 16777217 to 16777220, declared out of order as
   * CODE_337, CODE_127, CODE_101 and then this one. Each value is listed once, so a name in this
   * run can be found from its number without ambiguity.
   */
  public static final  int CODE_012=16777220;
  public static final  int CODE_013=-6061;
  public static final  int CODE_014=-4022;
  public static final  int CODE_015=-4017;
  public static final  int CODE_016=-6048;
  public static final  int CODE_017=-6121;
  public static final  int CODE_018=-6049;
  public static final  int CODE_019=-3029;
  /**
   * The value 11 is shared by three names: CODE_020, CODE_168 and CODE_329. A comparison with ==
   * cannot tell them apart.
   */
  public static final  int CODE_020=11;
  public static final  int CODE_021=-6110;
  /**
   * CODE_022 opens a second large run, 33554689 to 33554693, spread over CODE_022, CODE_202,
   * CODE_358, CODE_344 and CODE_251. All of these still fit in a signed int, whose maximum is
   * 2147483647.
   */
  public static final  int CODE_022=33554689;
  public static final  int CODE_023=-4010;
  /**
   * CODE_024 equals 260, one of six names covering 256 to 261. The others are CODE_303 (256),
   * CODE_267 (257), CODE_343 (258), CODE_228 (261) and two names for 259.
   */
  public static final  int CODE_024=260;
  public static final  int CODE_025=-1520;
  public static final  int CODE_026=-3018;
  public static final  int CODE_027=-2505;
  public static final  int CODE_028=-3027;
  public static final  int CODE_029=-3015;
  public static final  int CODE_030=-6062;
  public static final  int CODE_031=-6010;
  public static final  int CODE_032=-3003;
  public static final  int CODE_033=-6043;
  public static final  int CODE_034=-1525;
  /**
   * The value 1 belongs to nine names: CODE_035, CODE_136, CODE_140, CODE_205, CODE_220, CODE_235,
   * CODE_270, CODE_312 and CODE_356. A switch that lists two of them as case labels will not
   * compile, since the labels are duplicate constants. A map from value to name built over them
   * keeps only the name put last.
   */
  public static final  int CODE_035=1;
  public static final  int CODE_036=-6054;
  public static final  int CODE_037=-4007;
  public static final  int CODE_038=-6019;
  public static final  int CODE_039=-5006;
  public static final  int CODE_040=-6042;
  public static final  int CODE_041=-6088;
  public static final  int CODE_042=-4012;
  public static final  int CODE_043=-4500;
  public static final  int CODE_044=-6060;
  public static final  int CODE_045=-6093;
  public static final  int CODE_046=-4503;
  /**
   * The value 4 belongs to six names: CODE_047, CODE_112, CODE_163, CODE_164, CODE_218 and
   * CODE_269. Code that receives 4 cannot recover which of these was meant.
   */
  public static final  int CODE_047=4;
  public static final  int CODE_048=-3023;
  public static final  int CODE_049=6;
  public static final  int CODE_050=-6113;
  /**
   * CODE_049 is the only constant equal to 6.
   */
  public static final  int CODE_051=-6015;
  public static final  int CODE_052=-6027;
  public static final  int CODE_053=-3505;
  /**
   * The value 3 is the most shared, with ten names: CODE_054, CODE_095, CODE_126, CODE_183,
   * CODE_186, CODE_252, CODE_311, CODE_326, CODE_340 and CODE_342.
   */
  public static final  int CODE_054=3;
  public static final  int CODE_055=-6012;
  public static final  int CODE_056=-3040;
  public static final  int CODE_057=-6002;
  public static final  int CODE_058=-4019;
  /**
   * The value 2 belongs to five names: CODE_059, CODE_249, CODE_262, CODE_265 and CODE_290.
   */
  public static final  int CODE_059=2;
  public static final  int CODE_060=-3503;
  /**
   * The value 5 belongs to six names: CODE_061, CODE_115, CODE_182, CODE_232, CODE_298 and
   * CODE_372.
   */
  public static final  int CODE_061=5;
  public static final  int CODE_062=-5015;
  public static final  int CODE_063=-6017;
  public static final  int CODE_064=-4002;
  public static final  int CODE_065=-3036;
  public static final  int CODE_066=-4023;
  public static final  int CODE_067=-6044;
  public static final  int CODE_068=-6112;
  public static final  int CODE_069=-6150;
  public static final  int CODE_070=-1528;
  public static final  int CODE_071=-6152;
  public static final  int CODE_072=-6120;
  public static final  int CODE_073=-1523;
  public static final  int CODE_074=-6072;
  public static final  int CODE_075=-6065;
  public static final  int CODE_076=-6071;
  public static final  int CODE_077=-5004;
  public static final  int CODE_078=-5001;
  public static final  int CODE_079=-2501;
  public static final  int CODE_080=-3507;
  public static final  int CODE_081=-6038;
  public static final  int CODE_082=-3030;
  public static final  int CODE_083=-6137;
  public static final  int CODE_084=-4013;
  public static final  int CODE_085=-1505;
  public static final  int CODE_086=-6102;
  public static final  int CODE_087=-6011;
  public static final  int CODE_088=-2008;
  public static final  int CODE_089=-6143;
  public static final  int CODE_090=-6094;
  public static final  int CODE_091=-6009;
  public static final  int CODE_092=-6013;
  public static final  int CODE_093=-3024;
  public static final  int CODE_094=-6115;
  public static final  int CODE_095=3;
  public static final  int CODE_096=-6059;
  public static final  int CODE_097=-5003;
  public static final  int CODE_098=-5021;
  public static final  int CODE_099=13;
  public static final  int CODE_100=-6005;
  /**
   * CODE_101 is 16777219, third in the run that CODE_012 closes. It sits one below CODE_012 and
   * one above CODE_127.
   */
  public static final  int CODE_101=16777219;
  public static final  int CODE_102=-1509;
  public static final  int CODE_103=-6131;
  public static final  int CODE_104=-2506;
  public static final  int CODE_105=-6100;
  public static final  int CODE_106=-6114;
  public static final  int CODE_107=-1001;
  public static final  int CODE_108=-6148;
  public static final  int CODE_109=-5005;
  public static final  int CODE_110=-6142;
  public static final  int CODE_111=-5011;
  public static final  int CODE_112=4;
  public static final  int CODE_113=-3016;
  public static final  int CODE_114=-3005;
  public static final  int CODE_115=5;
  public static final  int CODE_116=-2000;
  public static final  int CODE_117=-3026;
  public static final  int CODE_118=-6140;
  public static final  int CODE_119=-6030;
  public static final  int CODE_120=-6063;
  public static final  int CODE_121=-6149;
  public static final  int CODE_122=-6098;
  /**
   * CODE_123 and CODE_238 are both 9, so either name can stand in a comparison for the other.
   */
  public static final  int CODE_123=9;
  public static final  int CODE_124=-2004;
  public static final  int CODE_125=-2003;
  public static final  int CODE_126=3;
  public static final  int CODE_127=16777218;
  public static final  int CODE_128=-6116;
  public static final  int CODE_129=-6122;
  public static final  int CODE_130=-3008;
  public static final  int CODE_131=-6127;
  public static final  int CODE_132=-6128;
  public static final  int CODE_133=-6000;
  public static final  int CODE_134=-5018;
  public static final  int CODE_135=17;
  public static final  int CODE_136=1;
  public static final  int CODE_137=-6077;
  public static final  int CODE_138=-6134;
  public static final  int CODE_139=-6070;
  public static final  int CODE_140=1;
  public static final  int CODE_141=-6020;
  public static final  int CODE_142=-5008;
  public static final  int CODE_143=-6125;
  public static final  int CODE_144=-6051;
  public static final  int CODE_145=-6074;
  public static final  int CODE_146=14;
  public static final  int CODE_147=-5012;
  public static final  int CODE_148=-6103;
  /**
   * CODE_149 is -3000. Apart from zero itself, -1000, -2000, -4000, -5000 and -6000 also appear,
   * as CODE_153, CODE_116, CODE_225, CODE_317 and CODE_133, so each thousands band of the
   * negatives has a round-number member.
   */
  public static final  int CODE_149=-3000;
  public static final  int CODE_150=-6087;
  public static final  int CODE_151=-6080;
  public static final  int CODE_152=16;
  public static final  int CODE_153=-1000;
  public static final  int CODE_154=-6022;
  public static final  int CODE_155=-6107;
  public static final  int CODE_156=-6014;
  public static final  int CODE_157=-6099;
  public static final  int CODE_158=-6053;
  public static final  int CODE_159=-6028;
  public static final  int CODE_160=-6058;
  public static final  int CODE_161=-6016;
  public static final  int CODE_162=-2005;
  public static final  int CODE_163=4;
  public static final  int CODE_164=4;
  public static final  int CODE_165=-1519;
  public static final  int CODE_166=-3044;
  public static final  int CODE_167=-5017;
  public static final  int CODE_168=11;
  /**
   * CODE_169 is 259, the same value as CODE_188. It is the only number in the 256 to 261 run with
   * two names.
   */
  public static final  int CODE_169=259;
  public static final  int CODE_170=-3022;
  public static final  int CODE_171=-6021;
  public static final  int CODE_172=-2504;
  public static final  int CODE_173=-3038;
  public static final  int CODE_174=-2509;
  public static final  int CODE_175=-6040;
  public static final  int CODE_176=-6081;
  public static final  int CODE_177=-6018;
  public static final  int CODE_178=-3011;
  public static final  int CODE_179=-3020;
  public static final  int CODE_180=-6079;
  public static final  int CODE_181=-2009;
  public static final  int CODE_182=5;
  public static final  int CODE_183=3;
  public static final  int CODE_184=-6146;
  public static final  int CODE_185=-5024;
  public static final  int CODE_186=3;
  public static final  int CODE_187=-6039;
  /**
   * Because CODE_188 duplicates CODE_169, only one of the two may appear as a case label in a
   * single switch.
   */
  public static final  int CODE_188=259;
  public static final  int CODE_189=-2012;
  public static final  int CODE_190=-2007;
  public static final  int CODE_191=-4021;
  public static final  int CODE_192=-6031;
  public static final  int CODE_193=-3025;
  public static final  int CODE_194=-6139;
  public static final  int CODE_195=-6026;
  public static final  int CODE_196=-3506;
  public static final  int CODE_197=-6108;
  public static final  int CODE_198=-6136;
  public static final  int CODE_199=-6041;
  public static final  int CODE_200=-2002;
  public static final  int CODE_201=-1508;
  public static final  int CODE_202=33554690;
  public static final  int CODE_203=-6133;
  public static final  int CODE_204=-6105;
  public static final  int CODE_205=1;
  public static final  int CODE_206=-6007;
  public static final  int CODE_207=-6034;
  public static final  int CODE_208=-5010;
  public static final  int CODE_209=-6057;
  public static final  int CODE_210=-3037;
  public static final  int CODE_211=-6095;
  public static final  int CODE_212=-6076;
  public static final  int CODE_213=-2500;
  public static final  int CODE_214=-5002;
  public static final  int CODE_215=-6078;
  public static final  int CODE_216=-3041;
  public static final  int CODE_217=-2507;
  public static final  int CODE_218=4;
  public static final  int CODE_219=-4015;
  public static final  int CODE_220=1;
  public static final  int CODE_221=-3501;
  public static final  int CODE_222=-3006;
  public static final  int CODE_223=-6086;
  public static final  int CODE_224=-2511;
  public static final  int CODE_225=-4000;
  public static final  int CODE_226=-3031;
  public static final  int CODE_227=-6111;
  public static final  int CODE_228=261;
  public static final  int CODE_229=-6141;
  public static final  int CODE_230=-6130;
  public static final  int CODE_231=-2510;
  public static final  int CODE_232=5;
  public static final  int CODE_233=-6023;
  public static final  int CODE_234=-3034;
  public static final  int CODE_235=1;
  public static final  int CODE_236=-6129;
  public static final  int CODE_237=-6151;
  public static final  int CODE_238=9;
  public static final  int CODE_239=-3043;
  public static final  int CODE_240=-5013;
  public static final  int CODE_241=-6090;
  public static final  int CODE_242=-6101;
  public static final  int CODE_243=-6025;
  public static final  int CODE_244=-6047;
  public static final  int CODE_245=-4011;
  public static final  int CODE_246=-5020;
  public static final  int CODE_247=-3017;
  public static final  int CODE_248=-4014;
  public static final  int CODE_249=2;
  public static final  int CODE_250=-6089;
  public static final  int CODE_251=33554693;
  public static final  int CODE_252=3;
  public static final  int CODE_253=-6084;
  public static final  int CODE_254=31;
  public static final  int CODE_255=-3010;
  public static final  int CODE_256=-6147;
  public static final  int CODE_257=-1524;
  public static final  int CODE_258=-6097;
  public static final  int CODE_259=-6046;
  public static final  int CODE_260=-6032;
  /**
   * CODE_261 and CODE_293 are both 12.
   */
  public static final  int CODE_261=12;
  public static final  int CODE_262=2;
  public static final  int CODE_263=-6067;
  public static final  int CODE_264=-3502;
  public static final  int CODE_265=2;
  public static final  int CODE_266=-5007;
  public static final  int CODE_267=257;
  public static final  int CODE_268=-4020;
  public static final  int CODE_269=4;
  public static final  int CODE_270=1;
  public static final  int CODE_271=32;
  public static final  int CODE_272=-6145;
  public static final  int CODE_273=-6037;
  public static final  int CODE_274=-4504;
  public static final  int CODE_275=-6144;
  public static final  int CODE_276=-3500;
  public static final  int CODE_277=-3035;
  public static final  int CODE_278=-1527;
  public static final  int CODE_279=-3019;
  public static final  int CODE_280=-6085;
  public static final  int CODE_281=-4004;
  public static final  int CODE_282=-6064;
  public static final  int CODE_283=-2001;
  public static final  int CODE_284=-3021;
  public static final  int CODE_285=-6029;
  public static final  int CODE_286=-6001;
  public static final  int CODE_287=-4008;
  public static final  int CODE_288=-1529;
  public static final  int CODE_289=-6036;
  public static final  int CODE_290=2;
  public static final  int CODE_291=-4502;
  public static final  int CODE_292=-3033;
  public static final  int CODE_293=12;
  public static final  int CODE_294=-6106;
  public static final  int CODE_295=-6124;
  public static final  int CODE_296=-3014;
  public static final  int CODE_297=-1521;
  public static final  int CODE_298=5;
  public static final  int CODE_299=-6052;
  public static final  int CODE_300=-4003;
  public static final  int CODE_301=-4005;
  public static final  int CODE_302=-4018;
  /**
   * CODE_303 equals 256, the lowest value in the 256 to 261 run. It is more than seven times the
   * largest small positive, CODE_318 at 34, so the two clusters do not overlap.
   */
  public static final  int CODE_303=256;
  public static final  int CODE_304=-1522;
  public static final  int CODE_305=-6104;
  public static final  int CODE_306=-4009;
  public static final  int CODE_307=-4001;
  public static final  int CODE_308=-2502;
  public static final  int CODE_309=-6117;
  public static final  int CODE_310=-4006;
  public static final  int CODE_311=3;
  public static final  int CODE_312=1;
  public static final  int CODE_313=-3028;
  public static final  int CODE_314=-6069;
  public static final  int CODE_315=-5014;
  public static final  int CODE_316=-4025;
  public static final  int CODE_317=-5000;
  public static final  int CODE_318=34;
  public static final  int CODE_319=-5022;
  public static final  int CODE_320=-6004;
  public static final  int CODE_321=-3002;
  public static final  int CODE_322=-6075;
  public static final  int CODE_323=-6033;
  public static final  int CODE_324=-5023;
  public static final  int CODE_325=-1515;
  public static final  int CODE_326=3;
  public static final  int CODE_327=-6126;
  public static final  int CODE_328=-6055;
  public static final  int CODE_329=11;
  public static final  int CODE_330=-6138;
  public static final  int CODE_331=-3007;
  public static final  int CODE_332=-6118;
  public static final  int CODE_333=-2006;
  public static final  int CODE_334=-6024;
  public static final  int CODE_335=-1511;
  public static final  int CODE_336=-6109;
  /**
   * CODE_337 is 16777217, the lowest of the first large run. It is declared near the end of the
   * file, although CODE_012, the highest in that run, is near the top.
   */
  public static final  int CODE_337=16777217;
  public static final  int CODE_338=-2503;
  public static final  int CODE_339=-6123;
  public static final  int CODE_340=3;
  public static final  int CODE_341=-2011;
  public static final  int CODE_342=3;
  public static final  int CODE_343=258;
  /**
   * CODE_344 is 33554692, the fourth value of the second large run. It falls between CODE_358
   * (33554691) and CODE_251 (33554693).
   */
  public static final  int CODE_344=33554692;
  public static final  int CODE_345=-3013;
  public static final  int CODE_346=-6035;
  public static final  int CODE_347=-1526;
  public static final  int CODE_348=-3045;
  public static final  int CODE_349=-3032;
  public static final  int CODE_350=-6153;
  public static final  int CODE_351=18;
  public static final  int CODE_352=-6066;
  public static final  int CODE_353=-6135;
  public static final  int CODE_354=-6045;
  public static final  int CODE_355=-1530;
  public static final  int CODE_356=1;
  public static final  int CODE_357=-3001;
  public static final  int CODE_358=33554691;
  public static final  int CODE_359=-6006;
  public static final  int CODE_360=-3042;
  public static final  int CODE_361=-6056;
  public static final  int CODE_362=-6050;
  public static final  int CODE_363=-3039;
  public static final  int CODE_364=-3004;
  public static final  int CODE_365=-6083;
  public static final  int CODE_366=-5009;
  public static final  int CODE_367=-4024;
  public static final  int CODE_368=-2013;
  public static final  int CODE_369=-6092;
  /**
   * CODE_370 is 33, so 32, 33 and 34 (CODE_271, CODE_370 and CODE_318) form the top of the small
   * positive cluster. Each of these three values is unique.
   */
  public static final  int CODE_370=33;
  public static final  int CODE_371=-3012;
  public static final  int CODE_372=5;
  public static final  int CODE_373=-5019;
  public static final  int CODE_374=-4016;
  public static final  int CODE_375=-2508;
  public static final  int CODE_376=-6008;
  /**
   * CODE_377 is 21, the only name with that value. It sits between 18 (CODE_351) and 31 (CODE_254)
   * among the small positives.
   */
  public static final  int CODE_377=21;
  public static final  int CODE_378=-3504;
  /**
   * CODE_379 is the last constant, and its position has no effect on its value or on how callers
   * see it. A new constant can go anywhere in the list. The compiler does not reject a repeated
   * value, so a new number must be checked against the whole list by hand, or it will silently
   * become another alias.
   */
  public static final  int CODE_379=-6132;
}
