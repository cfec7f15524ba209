#!/usr/bin/env python3
"""Writes src/main/assets/chartdata.zip: the chart calculator's base indicator files (DMTSCalculator),
chartdata/{domestic,overseas}/baseindex.ini (names, in groups) and indexb.xdb (one record a name:
description, formula, variable names and default values), both EUC-KR.

xdb layout, as DDB reads it: a 36-byte head (version, year, month, day, then little-endian ints:
live records, head length, record length, deleted records), 55-byte field descriptors (50-byte
name, 1-byte type, 4-byte length) ending in 0x0D, then fixed-length records of a 0x20 mark and the
space-padded fields. Names and records are stored as DDB.decryptString undoes: byte k becomes
(255 - b) xor (7 * (k + 1) % 128), k counted from the start of the name or record.
Run: python3 tools/chartdata.py
"""
import io, os, struct, zipfile

FIELDS = [("indexname", 50), ("description", 80), ("expression0", 120), ("expression1", 120)] \
    + [("varname%d" % i, 16) for i in range(4)] + [("varvalue%d" % i, 8) for i in range(4)]

STOCH_K = "(c - lowest(l, 기간)) / (highest(h, 기간) - lowest(l, 기간)) * 100"
GROUPS = [
    ("가격지표", [
        ("가격 이동평균", "종가의 이동평균선", "", []),
        ("bollinger bands", "이동평균과 표준편차 밴드", "", [("기간", 20), ("승수", 2)]),
        ("envelope", "이동평균 위아래 일정 비율(%)의 밴드", "", [("기간", 20), ("비율", 6)]),
        ("일목균형표", "전환선, 기준선, 후행스팬, 선행스팬", "", [("전환선", 9), ("기준선", 26), ("선행스팬", 52)]),
        ("mac(moving average channels)", "고가와 저가 이동평균의 채널", "", [("기간", 10), ("비율", 0.05)]),
        ("price channel", "기간 최고가와 최저가의 채널", "", [("기간", 20), ("이동", 0)]),
        ("hero trend ribbon", "단기와 장기 지수이동평균 사이의 흐름", ["eavg(c, 단기)", "eavg(c, 장기)"], [("단기", 12), ("장기", 26)]),
        ("volume by price overlay", "가격대별 거래량", "", [("가격대", 10)]),
    ]),
    ("보조지표", [
        ("macd", "단기/장기 지수이동평균의 차이와 시그널", "", [("단기", 12), ("장기", 26), ("시그널", 9)]),
        ("rsi", "상승폭과 하락폭으로 본 상대강도", "rsi(기간)", [("기간", 14), ("시그널", 9)]),
        ("stochastics fast", "기간 고저 범위에서 종가의 위치", STOCH_K, [("기간", 5), ("시그널", 3)]),
        ("stochastics slow", "Fast %K의 이동평균", "ma(" + STOCH_K + ", 슬로우)", [("기간", 5), ("슬로우", 3), ("시그널", 3)]),
        ("macd oscillator", "MACD와 시그널의 차이", "", [("단기", 12), ("장기", 26), ("시그널", 9)]),
        ("obv", "상승일 거래량 더하고 하락일 거래량 빼 누적", "sum(if(c > ref(c, 1), v, if(c < ref(c, 1), -v, 0)))", [("시그널", 9)]),
        ("dmi", "방향성 지수 +DI, -DI와 ADX", "", [("기간", 14)]),
        ("ab-ratio", "시가 기준 A와 전일 종가 기준 B의 강약",
         ["sum(h - o, 기간) / sum(o - l, 기간) * 100", "sum(h - ref(c, 1), 기간) / sum(ref(c, 1) - l, 기간) * 100"], [("기간", 26)]),
        ("trix", "삼중 지수이동평균의 변화율", "", [("기간", 12), ("시그널", 9)]),
        ("williams' r", "기간 고저 범위에서 종가의 위치(음수)",
         "(highest(h, 기간) - c) / (highest(h, 기간) - lowest(l, 기간)) * -100", [("기간", 14), ("시그널", 9)]),
        ("price roc", "기간 전 종가 대비 변화율", "(c - ref(c, 기간)) / ref(c, 기간) * 100", [("기간", 12), ("시그널", 9)]),
        ("s-roc(smoothed roc)", "지수이동평균의 변화율", "(eavg(c, 기간) - ref(eavg(c, 기간), 비교)) / ref(eavg(c, 기간), 비교) * 100",
         [("기간", 13), ("비교", 21), ("시그널", 9)]),
        ("positive volume index", "거래량 증가일의 가격 변화 누적", "pvi(c)", [("시그널", 255)]),
        ("negative volume index", "거래량 감소일의 가격 변화 누적", "nvi(c)", [("시그널", 255)]),
        ("disparity", "종가와 이동평균의 비율", "", [("기간1", 5), ("기간2", 10), ("기간3", 20), ("기간4", 60)]),
        ("momentum", "기간 전 종가 대비 종가 비율", "", [("기간", 10)]),
        ("money flow index", "거래량을 더한 상대강도", "", [("기간", 14)]),
        ("psychological line", "기간 중 상승일의 비율", "", [("기간", 10)]),
        ("qstick", "종가와 시가 차이의 이동평균", "", [("기간", 8), ("시그널", 9)]),
        ("rank correlation index", "날짜 순위와 가격 순위의 상관", "", [("기간1", 9), ("기간2", 13), ("기간3", 26), ("기간4", 52)]),
        ("sonar momentum", "지수이동평균의 기간 전 대비 변화와 시그널",
         ["eavg(c, 기간) - ref(eavg(c, 기간), 비교)", "eavg(eavg(c, 기간) - ref(eavg(c, 기간), 비교), 시그널)"], [("기간", 20), ("비교", 9), ("시그널", 9)]),
        ("stochastics oscillator", "Stochastics %D와 시그널의 차이", "", [("기간", 5), ("%D", 3), ("시그널", 3)]),
        ("stochastics rsi", "RSI의 기간 고저 범위에서 위치", "", [("기간", 14), ("스토캐스틱", 14)]),
    ]),
    # special charts: the values their graphs read (variableValues), at the values they fall back to
    ("특수차트", [
        ("renko", "일정 가격폭(벽돌)만큼 움직일 때 그리는 벽돌", "", [("벽돌 크기", 1)]),
        ("p&f", "칸 크기 단위 상승 X, 하락 O 기둥", "", [("전환 칸 수", 3), ("칸 크기", 1)]),
        ("kagi", "전환폭 이상 반대로 움직일 때 꺾이는 선", "", [("전환폭", 1)]),
        ("swing", "전환폭 이상 반대로 움직일 때 꺾이는 계단", "", [("전환폭", 1)]),
        ("three line break", "직전 선 수의 고저를 넘을 때 새 선", "", [("전환 선 수", 3), ("전환가", 0)]),
    ]),
]


def scramble(plain):
    return bytes(((255 - b) ^ (7 * (k + 1) % 128)) for k, b in enumerate(plain))


def xdb(records):
    head_len = 36 + 55 * len(FIELDS) + 1
    record_len = 1 + sum(n for _, n in FIELDS)
    out = bytearray(struct.pack("<4B4i", 3, 124, 1, 1, len(records), head_len, record_len, 0).ljust(36, b"\0"))
    for name, length in FIELDS:
        out += scramble(name.encode("ascii").ljust(50, b"\0")) + b"C" + struct.pack("<i", length)
    out += b"\r"
    for values in records:
        body = b" " + b"".join(values.get(name, "").encode("euc-kr").ljust(n, b" ") for name, n in FIELDS)
        assert len(body) == record_len, values
        out += scramble(body)
    return bytes(out)


def main():
    ini, records = "; 기본 지표\n", []
    for group, items in GROUPS:
        ini += "[%s]\n" % group
        for name, desc, formula, variables in items:
            ini += name + "=\n"
            formulas = formula if isinstance(formula, list) else [formula]
            rec = {"indexname": name, "description": desc}
            rec.update(("expression%d" % i, f) for i, f in enumerate(formulas))
            for i, (vname, value) in enumerate(variables):
                rec["varname%d" % i], rec["varvalue%d" % i] = vname, str(value)
            records.append(rec)
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as z:
        for market in ("domestic", "overseas"):
            for name, content in (("baseindex.ini", ini.encode("euc-kr")), ("indexb.xdb", xdb(records))):
                z.writestr(zipfile.ZipInfo("chartdata/%s/%s" % (market, name), (2024, 1, 1, 0, 0, 0)), content, zipfile.ZIP_DEFLATED)
    path = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "chartdata.zip")
    with open(path, "wb") as f:
        f.write(data.getvalue())


if __name__ == "__main__":
    main()
