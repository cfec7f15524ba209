package zenvetia.core.crypto.asn1;

import java.io.IOException;

import zenvetia.core.provider.ZenveTia;

/**
 * This class handles all ASN.1 primitive classes
 */
public class Primitive extends Asn1 {

  /** Error Code */
  protected static String errorCode = "";
  /** Error Message */
  protected static String errorMsg = "";

  /** Actual Data */
  protected byte[] contents;

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array.
   */
  public Primitive() {
  }

  /**
   * This constructor builds an unknown type with an implicit tag.
   *
   * @param newTag The new tag for the unknown.
   * @param asnType The unknown type to which the implicit tag must be applied.
   */
  public Primitive(byte newTag, Asn1 asnType) {
    // Re-encodes the given type and overwrites only its tag byte, keeping length and contents.
    // Cloning leaves the array returned by encode() unaltered.
    try {
      encoded = asnType.encode();
      encoded = encoded.clone();
      encoded[0] = newTag;
    } catch (Throwable ex) {
      // passes exceptions from encode() on unchanged without declaring them
      throw rethrow(ex);
    }
  }

  /** This static factory method decodes universal and context-specific tags.
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   *<p>
   * Known universal types are decoded to their classes; context-specific
   * tags are decoded as implicit primitives. Other tags throw.
   *
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    // Bits 0xC0 hold the tag class and bits 0x1F the tag number; bit 0x20 (constructed) is
    // ignored. As a signed byte, the class 0x80 reads as -128.
    byte code = buf[off[0]];
    byte tagclass = (byte) (code & 0xC0);
    byte tagType = (byte) (code & 0x1F);

    switch (tagclass) {
      case TAG_CLASS_UNIVERSAL:
        switch (tagType) {
          // Every case below follows one pattern. A failure records errorCode and errorMsg, sets
          // Status_0005 and throws a new Asn1Exception without the original message. The finally
          // block runs after that catch, so the status left afterwards is always Status_0002, on
          // success too.
          case TAG_BOOLEAN:
            try {
              return Boolean.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
          case TAG_INTEGER:
            try {
              return Integer.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_BITSTRING:
            try {
              return BitString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_OCTETSTRING:
            try {
              return OctetString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_NULL:
            try {
              return Null.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_OID:
            try {
              return Oid.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_ENUMERATED:
            try {
              return Enumerated.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_UTF8STRING:
            try {
              return UTF8String.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_PRINTABLESTRING:
            try {
              return PrintableString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_T61STRING:
            try {
              return T61String.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_IA5STRING:
            try {
              return IA5String.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_UTCTIME:
            try {
              return UTCTime.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_GENERALIZEDTIME:
            try {
              return GeneralizedTime.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_GENERALSTRING:
            try {
              return GeneralString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          case TAG_VISIBLESTRING:
            try {
              return VisibleString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

          case TAG_BMPSTRING:
            try {
              return BMPString.decode(buf, off);
            } catch (Asn1Exception ex) {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception();
            } finally {
              ZenveTia.setStatus("Status_0002");
            }
            
          // Unlisted universal tag numbers are rejected with the number in the message. The catch
          // throws a new exception with the same text.
          default:
            try {
              errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
              errorCode = "Error_0011";
              ZenveTia.setStatus("Status_0005");
              throw new Asn1Exception("Unknown universal tag " + tagType);
            } catch (Asn1Exception ex) {
              throw new Asn1Exception("Unknown universal tag " + tagType);
            } finally {
              ZenveTia.setStatus("Status_0002");
            }

        }
      // Every universal branch returns or throws, so that case never falls through into this one.
      case TAG_CLASS_CONTEXT:
        // context-specific tag
        Primitive r = new Primitive();
        r.doDecode(buf, off);
        r.tagNum = tagType;
        r.classType = tagclass;
        return r;
      default:
        // Application (0x40) and private (0xC0) classes are rejected here.
        throw new Asn1Exception("unknown tag " + tagType);
    }
  }

  // primitive contents
  @Override
  public byte[] doContents() throws IOException {
    return contents;
  }

  /**
   * Writes the ASN.1 tag which corresponds to this class into the encoded data.
   *
   * @param output  The byte array in which to store the tag.
   */
  @Override
  public void doTag(byte[] output) {
    // Class bits are ORed with the tag number; tagNum 3 with classType 0x80 gives 0x83.
    output[0] = (byte) (tagNum | classType);
  }

  /**
   * This method decodes the actual data from a byte array.
   *
   * @param buf   The buffer form which to obtain the data.
   * @param off   The offset into the buffer from which to begin.
   */
  @Override
  public void doDecode(byte[] buf, int[] off) {

    // A negative start means no contents; contents then keeps its previous value, null after the
    // default constructor.
    int cpos = decodeLengthOctets(buf, off);
    if (cpos < 0) // case with no contents etc
    {
      return;
    }
    // off[1] is taken as the end of this element's contents, so the copy spans from cpos up to it.
    int len = off[1] - cpos;
    contents = new byte[len];
    System.arraycopy(buf, cpos, contents, 0, len);
  }

  /**
   * Prints the contents of a byte array as a hex dump.
   *
   * @param bytes The byte array to be printed.
   */
  public void printHex(byte[] bytes) {
    StringBuffer buf = new StringBuffer();
    if (bytes != null) {
      for (int cnt = 0; cnt < bytes.length; cnt++) {
        // Each run of 32 bytes starts a new line indented by depth tabs. Output therefore begins
        // with a line break, and a null array prints only an empty line.
        if (cnt % 32 == 0) {
          buf.append("\n ");
          for (int x = 0; x < depth; x++) {
            buf.append("\t");
          }
        }
        buf.append(new StringBuffer(String.valueOf(hexDigit(bytes[cnt]))).append(" ").toString());
      }
    }
    System.out.println(buf.toString());
  }

  /**
   * Returns the internal array, not a copy.
   */
  public byte[] getBytes() {
    return contents;
  }

  private static final String hexDigit(byte value) {
    char[] hexDigit = new char[2];
    // Converts each nibble to a lowercase hex digit. The & 0x0f drops the sign extension of
    // negative bytes, so (byte) 0xAF gives "af".
    int result = (char) ((value >> 4) & 0x0f);
    if (result > 9) {
      result += 'a' - 10;
    } else {
      result += '0';
    }
    hexDigit[0] = (char) result;
    result = (char) (value & 0x0f);
    if (result > 9) {
      result += 'a' - 10;
    } else {
      result += '0';
    }
    hexDigit[1] = (char) result;

    return new String(hexDigit);
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("IMPLICIT ");
    printHex(contents);
  }

  /**
   * The cast to T is erased, so a checked exception passes through without a throws clause. The
   * return type only lets callers write "throw rethrow(ex)"; it never returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
