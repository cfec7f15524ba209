/*
 * Converts one extension entry between a tag-length-value byte form and the Extension object. The
 * outer tag is one of two values, chosen by the fail-if-unknown flag, and wraps an id element
 * followed by a data element. decode reads from a caller-given offset inside a possibly larger
 * buffer, while encode writes a standalone array sized by calcTLVSize after checkFieldsValid.
 * setExtension and getExtension move the id and data between this class and Extension, converting
 * the data to and from Base64URL.
 */
package com.alnolia.dorvelix.authenticator.common.auth.command;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.Extension;
import com.alnolia.dorvelix.authenticator.common.auth.utility.TLVHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.Arrays;

public class ExtensionCmd
{
    private static final String TAG = "ExtensionCmd";
    
    /**
     * Starts at the given offset and does not require the element to end at the array end. Only
     * the parsed object is returned, so the caller is not told how many bytes were consumed.
     */
    public static ExtensionCmd decode(byte[] encodedTlv, int offset) throws AuthException
    {
        try
        {
            ExtensionCmd extension = new ExtensionCmd();
            if (encodedTlv == null)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "디코딩할 TLV가 null임");
                }
                throw new AuthException();
                
            }
            
            short tag = TLVHelper.getTag(encodedTlv, offset);
            // Both extension tags are accepted, and the one seen is kept in tagCmd so that encode
            // writes it back unchanged.
            if (tag != (short) 15889 && tag != (short) 15890)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "태그가 Tag_Extension이 아님");
                }
                throw new AuthException("태그가 Tag_Extension이 아님");
            }
            extension.setTagCmd(tag);
            
            short length = TLVHelper.getLength(encodedTlv, offset + 2);
            // The declared length is compared with the full array length, regardless of the
            // starting offset.
            if ((length + 4) > encodedTlv.length)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "TLV의 길이 필드 값이 잘 못됨");
                }
                throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
            }
            offset += 4;
            
        
            tag = TLVHelper.getTag(encodedTlv, offset);
            if (tag != (short) 11795)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "태그가 Tag_Extension_Id가 아님");
                }
                throw new AuthException("태그가 Tag_Extension_Id가 아님");
            }
            
            // Each inner length is read as a short at offset + 2, and its value starts 4 bytes
            // after the tag.
            short idLengthCmd = TLVHelper.getShortValue(encodedTlv, offset + 2);
            extension.setIDCmd(TLVHelper.getValue(encodedTlv, offset + 4, idLengthCmd));
            offset += (4 + idLengthCmd);
            
            tag = TLVHelper.getTag(encodedTlv, offset);
            if (tag != (short) 11796)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "태그가 Tag_Extension_Data가 아님");
                }
                throw new AuthException("태그가 Tag_Extension_Data가 아님");
            }
            
            short dataLengthCmd = TLVHelper.getShortValue(encodedTlv, offset + 2);
            extension.setDataCmd(TLVHelper.getValue(encodedTlv, offset + 4, dataLengthCmd));
            offset += (4 + dataLengthCmd);
            
            // Only an overrun is rejected here. Bytes left after the data element are not checked.
            if (offset > encodedTlv.length)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
                }
                throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
            }
            
            return extension;
        }
        catch (IndexOutOfBoundsException e)
        {
            if (FIDODebug.Debug)
            {
                CustomLog.logError("FIDO", "디코딩 TLV 영역 밖의 데이타에 접근함");
            }
            throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
        }
    }
    
    /**
     * For example, an id of 6 bytes and data of 10 bytes give 4 + 10 + 14 = 28.
     */
    public short calcTLVSize() throws AuthException
    {
        checkFieldsValid();
        
        int nSize = 4; // Tag_Extension
        nSize += (idCmd.length + 4);
        nSize += (dataCmd.length + 4);
        
        return (short) nSize;
    }
    
    public boolean checkFieldsValid() throws AuthException
    {
        if (idCmd == null)
        {
            if (FIDODebug.Debug)
            {
                CustomLog.logError("FIDO", "extensionID가 null임");
            }
            throw new AuthException("extensionID가 null임");
        }
        
        if (dataCmd == null)
        {
            if (FIDODebug.Debug)
            {
                CustomLog.logError("FIDO", "extensionData가 null임");
            }
            throw new AuthException("extensionData가 null임");
        }
        
        return true;
    }
    
    public byte[] encode() throws AuthException
    {
        try
        {
            short tlvLength = calcTLVSize();
            byte[] encodedTlv = new byte[tlvLength];
            int offset = 0;
            
            // tagCmd is written as it stands. It stays zero unless decode, setTagCmd or
            // setExtension has set it.
            TLVHelper.setTag(tagCmd, encodedTlv, offset);
            TLVHelper.setLength((short) (tlvLength - 4), encodedTlv, offset + 2);
            
            // The id element header follows the 4-byte outer header, so while offset is still 0
            // the id value sits at offset + 8.
            TLVHelper.setTag((short) 11795, encodedTlv, offset + 4);
            TLVHelper.setLength((short) (idCmd.length), encodedTlv, offset + 6);
            TLVHelper.setValue(idCmd, encodedTlv, offset + 8);
            offset += (idCmd.length + 8);
            
            TLVHelper.setTag((short) 11796, encodedTlv, offset);
            TLVHelper.setLength((short) (dataCmd.length), encodedTlv, offset + 2);
            TLVHelper.setValue(dataCmd, encodedTlv, offset + 4);
            offset += (dataCmd.length + 4);
            
            // Confirms that the bytes written match the size from calcTLVSize.
            if (offset != tlvLength)
            {
                if (FIDODebug.Debug)
                {
                    CustomLog.logError("FIDO", "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                }
                throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
                
            }
            
            return encodedTlv;
        }
        catch (IndexOutOfBoundsException e)
        {
            if (FIDODebug.Debug)
            {
                CustomLog.logError("FIDO", "인코딩 버퍼 밖의 영역에 값을 설정하려함");
            }
            throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
        }
    }
    
    /**
     * Holds whichever of the two extension tags was decoded or chosen. getExtension maps one of
     * them to fail-if-unknown true.
     */
    private short tagCmd;
    private byte[] idCmd;
    private byte[] dataCmd;
    
    public short getTagCmd()
    {
        return tagCmd;
    }
    
    public byte[] getIDCmd()
    {
        return idCmd;
    }
    
    public byte[] getDataCmd()
    {
        return dataCmd;
    }
    
    public void setTagCmd(short Tag)
    {
        tagCmd = Tag;
    }
    
    public void setIDCmd(byte[] id)
    {
        this.idCmd = id;
    }
    
    public void setDataCmd(byte[] data)
    {
        this.dataCmd = data;
    }
    
    /**
     * Maps the flag to a tag first and then rejects the flagged case, so only extensions with
     * fail-if-unknown false are stored. When it throws, tagCmd is left set to the rejected tag,
     * and it returns true otherwise.
     */
    public boolean setExtension(Extension extension) throws AuthException
    {
        //Extension타입을 변환해서 담아줌.
        if (extension.isFail_if_unknown())
            tagCmd = (short) 15889;
        else
            tagCmd = (short) 15890;
        
        if (tagCmd == (short) 15889)
        {
            if (FIDODebug.Debug)
            {
                CustomLog.logError("FIDO", "알 수 없는 id(" + extension.getId() + ")임");
            }
            throw new AuthException("알 수 없는 id(" + extension.getId() + ")임");
        }
        // Data is Base64URL-decoded; the id uses the platform default charset. A null data or id
        // throws NullPointerException, not AuthException.
        dataCmd = Base64URLHelper.decode(extension.getData());
        idCmd = (extension.getId()).getBytes();
        return true;
    }
    
    public Extension getExtension()
    {
        //ExtensionCmd 타입을 Extension 타입으로 변환해서 반환함.
        Extension extension = new Extension();
        if (tagCmd == (short) 15889)
            extension.setFail_if_unknown(true);
        else
            extension.setFail_if_unknown(false);
        // new String uses the platform default charset, the same one getBytes uses in
        // setExtension, so an id set there reads back the same.
        extension.setId(new String(idCmd));
        // setExtension stores the Base64URL-decoded bytes, and this returns them
        // Base64URL-encoded again.
        extension.setData(Base64URLHelper.encodeToString(dataCmd));
        return extension;
    }
    
    @Override
    public String toString()
    {
        return "ExtensionCmd [Tag=" + tagCmd + ", ID=" + Arrays.toString(idCmd) + ", Data=" + Arrays.toString(dataCmd) + "]";
    }
    
}
