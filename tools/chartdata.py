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

FIELDS = [("indexname", 50), ("description", 80), ("expression0", 120),
          ("varname0", 16), ("varname1", 16), ("varname2", 16),
          ("varvalue0", 8), ("varvalue1", 8), ("varvalue2", 8)]

STOCH_K = "(c - lowest(l, 기간)) / (highest(h, 기간) - lowest(l, 기간)) * 100"
GROUPS = [
    ("가격지표", [
        ("가격 이동평균", "종가의 이동평균선", "", []),
        ("bollinger bands", "이동평균과 표준편차 밴드", "", [("기간", 20), ("승수", 2)]),
    ]),
    ("보조지표", [
        ("macd", "단기/장기 지수이동평균의 차이와 시그널", "", [("단기", 12), ("장기", 26), ("시그널", 9)]),
        ("rsi", "상승폭과 하락폭으로 본 상대강도", "rsi(기간)", [("기간", 14), ("시그널", 9)]),
        ("stochastics fast", "기간 고저 범위에서 종가의 위치", STOCH_K, [("기간", 5), ("시그널", 3)]),
        ("stochastics slow", "Fast %K의 이동평균", "ma(" + STOCH_K + ", 슬로우)", [("기간", 5), ("슬로우", 3), ("시그널", 3)]),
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
            rec = {"indexname": name, "description": desc, "expression0": formula}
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
