/*
 * Turns raw byte buffers into text in two encodings, with no state shared between calls. toChars
 * and bytesToString read little-endian two-byte units. decodeText reads plain single bytes mixed
 * with GB2312 two-byte pairs. Each method returns null for a null or empty buffer.
 */
package elsarex;

public class TextDecoder {

	private static byte[] scratch=null;
	
	// reads little-endian two-byte characters
	public static char[] toChars(byte[] buf,int offset,int length){
		if(buf!=null&&buf.length>0){
			// An overlong range is clipped to the buffer end, and an odd trailing byte is dropped
			// by length/2. For example, length 5 yields 2 chars.
			if(offset+length>buf.length)
				length=buf.length-offset;
			char[] cArray=new char[length/2];
			for(int i=0;i<cArray.length;i++)
				cArray[i]=(char)((buf[offset+2*i]&0xff)+((buf[offset+2*i+1]&0xff)<<8));
			return cArray;
		}else
			return null;
	}
	
	// decodes GB2312 text; common full-width punctuation is mapped directly
	public static String decodeText(byte[] buf,int offset,int length){
		if(buf!=null&&buf.length>0){
			
			StringBuffer sb=new StringBuffer();
			for(int i=offset;i<offset+length&&i<buf.length;i++){
				// A negative byte has its high bit set and starts a two-byte character; it is
				// paired only when the next byte lies inside the range and the buffer.
				if(buf[i]<0&&i+1<offset+length&&i+1<buf.length){
					try{
						byte[] bBuf={buf[i],buf[i+1]};
						// Lead bytes 0xA3 and 0xA1 cover the common full-width punctuation, which
						// is appended directly without calling the charset.
						if(buf[i]==(byte)0xA3){
							if(buf[i+1]==(byte)0xBF)
								sb.append('？');
							else if(buf[i+1]==(byte)0xBB)
									sb.append('；');
							else if(buf[i+1]==(byte)0xBA)
								sb.append('：');
							else if(buf[i+1]==(byte)0xAC)
								sb.append('，');
							else if(buf[i+1]==(byte)0xA9)
								sb.append('）');
							else if(buf[i+1]==(byte)0xA8)
								sb.append('（');
							else if(buf[i+1]==(byte)0xA4)
								sb.append('￥');
							else if(buf[i+1]==(byte)0xA1)
								sb.append('！');
							else{
									sb.append(new String(bBuf,"GB2312"));
								}
						}else if(buf[i]==(byte)0xA1){
							if(buf[i+1]==(byte)0xB7)
								sb.append('》');
							else if(buf[i+1]==(byte)0xB6)
								sb.append('《');
							else if(buf[i+1]==(byte)0xB1)
								sb.append('”');
							else if(buf[i+1]==(byte)0xB0)
								sb.append('“');
							else if(buf[i+1]==(byte)0xAF)
								sb.append('’');
							else if(buf[i+1]==(byte)0xAE)
								sb.append('‘');
							else if(buf[i+1]==(byte)0xAD)
								sb.append('…');
							else if(buf[i+1]==(byte)0xA3)
								sb.append('。');
							else if(buf[i+1]==(byte)0xA2)
								sb.append('、');
							else{
								sb.append(new String(bBuf,"GB2312"));
							}
						}else{
							sb.append(new String(bBuf,"GB2312"));
						}
					}catch(Exception e){
						// Any decoding exception, such as an unsupported charset, discards the
						// whole result rather than skipping one pair.
						return null;
					}
					// This skips the trail byte that was just consumed.
					i++;
				}else if(buf[i]<0){
					// A high byte with no partner inside the range becomes a space. It can only be
					// the last byte, so the extra i++ just ends the loop.
					sb.append(' ');
					i++;
				}else if((char)buf[i]=='\r'){
					// carriage returns are skipped
				}else{
					// Bytes below 0x80 are copied as ASCII characters.
					sb.append((char)buf[i]);
				}				
			}
			return sb.toString();
		}else
			return null;
	}
	
	public static String bytesToString(byte[] buf,int offset,int length){
		if(buf!=null&&buf.length>0){
			char[] cArray=toChars(buf,offset,length);
			// cArray is never null here because buf was already checked. A one-byte range gives an
			// empty string.
			return String.valueOf(cArray, 0, cArray.length);
		}else
			return null;
	}
}
