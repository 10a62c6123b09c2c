/*
 * Drives a USB key through a native library loaded when the class initializes, whose static
 * functions keep their own session state, as an implementation of IUsbKey. getUserID,
 * exportCertificate, sign and verify call Initialize first and Finalize after their native work,
 * returning null or an error code when Initialize reports non-zero. isUsbKeyExistent and
 * checkPasswd call the library without that bracket. getUserID and exportCertificate fetch the
 * key's certificate as Base64 text; getUserID also parses it with BouncyCastle and takes the user
 * id from the subject's given-name field. sign and verify pass text to the library and translate
 * its result codes.
 */
package com.dalverio.nc;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import nc.vo.uap.security.IUsbKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

public class DatechUsbKey implements IUsbKey {

	static {
        // The library must be found on java.library.path. If loading fails, the class fails to
        // initialize and none of its methods can be used.
        System.loadLibrary("YwUk_lib");
	}

	/**
	 * 初始化
	 * 
	 * @return int 错误码
	 */
    private static native int Initialize();

	/**
	 * 释放资源
	 * 
	 * @return int 错误码
	 */
    private static native int Finalize();

	/**
	 * 找key 并检测key数列
	 * 
	 * @return int 错误码
	 */
    private static native int GetUsbKeyExistent();

	/**
	 * 核对pin码
	 * 
	 * @param String keyPassword
	 * @return int 错误码
	 */
    private static native int CheckUserPasswd(String keyPassword);

	/**
	 * 搜索证书
	 * 
	 * @param int certificateType 证书类型
	 * @return int 错误码
	 */
    private static native int SearchCertificate(int certificateType);

	/**
	 * 获取证书
	 *
	 * @return String 证书
	 */
    private static native String GetCertificate();

	/**
	 * 签名
	 * 
	 * @param String pbMsg信息
	 * @param int dwMsgLen信息长度
	 * @return int 错误码
	 */
    private static native int SignMessage(String pbMsg, int dwMsgLen);

	/**
	 * 获取签名数据
	 * 
	 * @return String 字符串（先签名，然后导出） 
	 */
    private static native String GetSignedData();

	/**
	 * 验证签名
	 * 
	 * @param String pbMsg信息
	 * @param int dwMsgLen信息长度
	 * @param String pbSignedData签名数据
	 * @param int dwSignedDataLen签名数据长度
	 * @param int certHash摘要算法类型
	 * @return int 错误码
	 */
    private static native int VerifyMessage(String pbMsg, int dwMsgLen,
            String pbSignedData, int dwSignedDataLen, int certHash);

    public boolean isUsbKeyExistent() {

        System.out.println("SSSDatechUsbKey isUsbKeyExistent.........");	

		// Only a zero return from the library counts as a key being present.
		int nRetCode = DatechUsbKey.GetUsbKeyExistent();

		if (nRetCode == 0) {
			return true;
		} else {
			return false;
		}
	}

    public boolean checkPasswd(byte[] passwd) {

        // Only the PIN's character count is logged. The PIN bytes are turned into text with the
        // platform default charset before being handed to the library.
        System.out.println("SSSDatechUsbKey checkPasswd("
                + new String(passwd).length() + ").........");

		int nRetCode = 0;
		String pin = new String(passwd);
        nRetCode = DatechUsbKey.CheckUserPasswd(pin);
		System.out.println("SSSDatechUsbKey CheckUserPasswd return " + nRetCode + ".........");
		
		if (nRetCode == 0) {
			return true;
		} else {
			return false;
		}
	}

	public byte[] getUserID() {

		System.out.println("SSSDatechUsbKey getUserID.........");

		// 初始化
        int nRetCode = DatechUsbKey.Initialize();

		if (nRetCode != 0) {
			return null;
		}

		// Uses the same certificate type value, 100, as exportCertificate. If the search fails,
		// Finalize still runs, and null is returned either way.
		nRetCode = DatechUsbKey.SearchCertificate(100);
		if (nRetCode != 0) {
            nRetCode = DatechUsbKey.Finalize();
			if (nRetCode != 0) {
				return null;
			}
			return null;
		}

        String certificate = DatechUsbKey.GetCertificate();

		nRetCode = DatechUsbKey.Finalize();
		if (nRetCode != 0) {
			return null;
		}
        X509Certificate cert;
        String gn = "";

        try {
            // 获取证书对象
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(
							org.bouncycastle.util.encoders.Base64
									.decode(certificate)));			
        } catch (Exception ex) {
            System.out.println("SSSDatechUsbKey CAServer Error======>generateCertificate Error:"
                    + ex.getMessage());
            return null;
        }

        try {

            // The encoded subject is read back as an ASN.1 sequence, so X509Name exposes parallel
            // OID and value vectors. ix keeps the two aligned, so the value paired with the first
            // GIVENNAME OID is taken; gn stays empty when there is none.
            ASN1InputStream ais = new ASN1InputStream(cert
                    .getSubjectX500Principal().getEncoded());

            X509Name principal = new X509Name((ASN1Sequence) ais.readObject());
            // 取第一个GIVENNAME字段
            Vector<DERObjectIdentifier> oids = principal.getOIDs();
            Vector<String> values = principal.getValues();
            int ix = 0;
            for (DERObjectIdentifier oid : oids) {
                if (oid.getId().equalsIgnoreCase(
                        X509Name.GIVENNAME.getId())) {
                    gn = values.elementAt(ix);
                    break;
                }
                ix++;
            }
            
        } catch (Exception ee) {
            System.out.println("SSSDatechUsbKey CAServer Error======>parse Certificate Error:"
                    + ee.getMessage());
            ee.printStackTrace();
            return null;
        }
        
        System.out.println("SSSDatechUsbKey getUserID: gn='" + gn + "'.........");
        
        String ncuid = "";
        // gn is split on '&', and each part on '-'. The second field of the first part whose first
        // field equals "nc" (ignoring case) becomes the id, so "oa-17&nc-u042" gives "u042". With
        // no such part, an empty array is returned rather than null.
        String[] strParts = gn.split("&");
		for (String part:strParts) {  
			String[] strPart = part.split("-");
			if (null != strPart[0] && strPart[0].equalsIgnoreCase("nc")) {
				ncuid = strPart[1];
				break;
			}
		}
		
		System.out.println("SSSDatechUsbKey getUserID return " + ncuid + ".........");
		return ncuid.getBytes();
	}

	/**
	 * 导出证书
	 * 
	 * @return byte[]存放从Ukey中获取到的证书数据，NULL为异常。
	 */
	public byte[] exportCertificate() {

		System.out.println("SSSDatechUsbKey exportCertificate.........");

		// 初始化
        int nRetCode = DatechUsbKey.Initialize();

		if (nRetCode != 0) {
			return null;
		}

		// 搜索证书
        nRetCode = DatechUsbKey.SearchCertificate(100);

		// 搜索证书错误
		if (nRetCode != 0) {
            nRetCode = DatechUsbKey.Finalize();
			if (nRetCode != 0) {
				return null;
			}
			return null;
		}

		// 导出证书
        String stCertificate = DatechUsbKey.GetCertificate();

		nRetCode = DatechUsbKey.Finalize();
		if (nRetCode != 0) {
			return null;
		}

		// The native call returns Base64 text, decoded here to DER bytes.
		return org.bouncycastle.util.encoders.Base64.decode(stCertificate);
	}

	/**
	 * 从该 DatechUsbKey 实例获得签名结果。
	 * 
	 * @param byte[] object  需要被签名的数据
	 * @return byte[] 签名后的数据。NULL为异常。
	 */
	public byte[] sign(byte[] object) {

		System.out.println("SSSDatechUsbKey sign.........");

		int nRetCode = 0;
		String data = new String(object);
		
		// 初始化
        nRetCode = DatechUsbKey.Initialize();

		if (nRetCode != 0) {
			return null;
		}
		
        // The length passed is the character count of the default-charset decoding of object,
        // which can differ from object.length for multi-byte text.
        nRetCode = DatechUsbKey.SignMessage(data, data.length());
		if (nRetCode != 0) {
			return null;
		}

		String stSigned = DatechUsbKey.GetSignedData();
		nRetCode = DatechUsbKey.Finalize();
		if (nRetCode != 0) {
			return null;
		}

		// The library's signature text is returned as default-charset bytes without Base64
		// decoding, unlike the certificate in exportCertificate.
		return stSigned.getBytes();
	}

	/**
	 * 验证签名结果。
	 * @object byte[]要校验的数据
	 * @signdata byte[]签名后的数据
	 * @return int 所定义的错误。
	 */
	public int verify(byte[] object, byte[] signdata) {

		System.out.println("SSSDatechUsbKey verify.........");

		int nRetCode = 0;
		String data = new String(object);
		String stSigned = new String(signdata);

		// 初始化
        nRetCode = DatechUsbKey.Initialize();
		if (nRetCode != 0) {
			return 208;
		}

        // 203 is passed as the digest-algorithm argument. A result of 9 maps to 206, any other
        // non-zero result to 205, and zero to 201. In every path a non-zero Finalize replaces that
        // with 209, and a failed Initialize returns 208 before verifying.
        nRetCode = DatechUsbKey.VerifyMessage(data, data.length(), stSigned,
                stSigned.length(), 203);
		if (nRetCode != 0) {
			if (nRetCode == 9) {
                nRetCode = DatechUsbKey.Finalize();
				if (nRetCode != 0) {
					return 209;
				}
				return 206;
			} else {
                nRetCode = DatechUsbKey.Finalize();
				if (nRetCode != 0) {
					return 209;
				}
				return 205;
			}
		}

        nRetCode = DatechUsbKey.Finalize();
		if (nRetCode != 0) {
			return 209;
		}

		return 201;
	}

} // DatechUsbKey
