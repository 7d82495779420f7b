package SAMLSSO;

import com.crushftp.client.Common;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; each call builds its own factories and documents, and the only shared
 * setup is the provider registration in the static block.
 */
public class XmlDigitalSigner{
	// The JDK has no RIPEMD160 digest; added after the JDK's own providers, so they keep the rest.
	static{
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Only element's owning document is used, so the whole document is signed even if element is
	 * not its root. All three algorithm names must be non-null, since each is dereferenced with no
	 * null check. A public key type that KeyInfoFactory cannot express as a KeyValue makes the
	 * call throw.
	 */
	private static Element signSamlElement(Element element, PrivateKey privKey, PublicKey pubKey, String canonicalization_method, String sign_method, String digest_method) throws Exception{
		// Create a DOM XMLSignatureFactory that will be used to generate the
        // enveloped signature
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
        // Create a Reference to the enveloped document (in this case we are
        // signing the whole document, so a URI of "" signifies that) and
        // also specify the configured digest algorithm and the ENVELOPED Transform.
        Transform transform1 = fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
        // The Reference applies the enveloped transform first, removing the Signature being built
        // from the digest input, and then exclusive canonicalization.
        Transform transform2 = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
        
        String dig_alg = "http://www.w3.org/2000/09/xmldsig#sha1";
        // The name is trimmed and compared ignoring case, so " sha256 " picks the xmlenc sha256
        // URI; any unmatched name keeps the SHA-1 URI set just above.
        digest_method = digest_method.trim();
        if(digest_method.equalsIgnoreCase("") || digest_method.equalsIgnoreCase("SHA1")){				        	
        	dig_alg = "http://www.w3.org/2000/09/xmldsig#sha1";
		}else if(digest_method.equalsIgnoreCase("RIPEMD160")){
			dig_alg = "http://www.w3.org/2001/04/xmlenc#ripemd160";
		}else if(digest_method.equalsIgnoreCase("SHA224")){
			dig_alg = "http://www.w3.org/2001/04/xmldsig-more#sha224";
        }else if(digest_method.equalsIgnoreCase("SHA256")){
			dig_alg = "http://www.w3.org/2001/04/xmlenc#sha256";
        }else if(digest_method.equalsIgnoreCase("SHA384")){
			dig_alg = "http://www.w3.org/2001/04/xmldsig-more#sha384";
        }else if(digest_method.equalsIgnoreCase("SHA512")){		
			dig_alg = "http://www.w3.org/2001/04/xmlenc#sha512";
        }else if(digest_method.equalsIgnoreCase("SHA3_224")){
			dig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha3-224";
        }else if(digest_method.equalsIgnoreCase("SHA3_256")){
			dig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha3-256";
        }else if(digest_method.equalsIgnoreCase("SHA3_384")){
			dig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha3-384";
        }else if(digest_method.equalsIgnoreCase("SHA3_512")){
			dig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha3-512";
        }
        String sig_alg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        // An unmatched name leaves the RSA-SHA1 URI in place, and only the empty or SHA1 branch
        // below looks at the key type.
        sign_method = sign_method.trim();
        if(sign_method.equalsIgnoreCase("") || sign_method.equalsIgnoreCase("SHA1")){				        	
        	sig_alg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";				        	
        	// With an empty sign_method and a DSAPublicKey, the default becomes DSA-SHA1. Every
        	// other name maps to a fixed URI whatever the key type.
        	if(pubKey instanceof DSAPublicKey){
        		sig_alg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
        	}				        	
		}else if(sign_method.equalsIgnoreCase("DSA_SHA1")){
			sig_alg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
		}else if(sign_method.equalsIgnoreCase("DSA_SHA256")){
			sig_alg = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
        }else if(sign_method.equalsIgnoreCase("ECDSA_SHA1")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
        }else if(sign_method.equalsIgnoreCase("ECDSA_SHA224")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
        }else if(sign_method.equalsIgnoreCase("ECDSA_SHA256")){				        	
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
		}else if(sign_method.equalsIgnoreCase("ECDSA_SHA384")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
        }else if(sign_method.equalsIgnoreCase("ECDSA_SHA512")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
        }else if(sign_method.equalsIgnoreCase("HMAC_SHA1")){
			sig_alg = "http://www.w3.org/2000/09/xmldsig#hmac-sha1";
		}else if(sign_method.equalsIgnoreCase("HMAC_SHA224")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224";
        }else if(sign_method.equalsIgnoreCase("HMAC_SHA256")){				        	
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256";
		}else if(sign_method.equalsIgnoreCase("HMAC_SHA384")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384";
        }else if(sign_method.equalsIgnoreCase("HMAC_SHA512")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512";
        }else if(sign_method.equalsIgnoreCase("RSA_SHA1")){
			sig_alg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}else if(sign_method.equalsIgnoreCase("RSA_SHA224")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
        }else if(sign_method.equalsIgnoreCase("RSA_SHA256")){				        	
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		}else if(sign_method.equalsIgnoreCase("RSA_SHA384")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
		}else if(sign_method.equalsIgnoreCase("RSA_SHA512")){
			sig_alg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
		}else if(sign_method.equalsIgnoreCase("SHA1_RSA_MGF1")){
			sig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1";
        }else if(sign_method.equalsIgnoreCase("SHA224_RSA_MGF1")){				        	
			sig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1";
		}else if(sign_method.equalsIgnoreCase("SHA256_RSA_MGF1")){
			sig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
        }else if(sign_method.equalsIgnoreCase("SHA384_RSA_MGF1")){
			sig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
        }else if(sign_method.equalsIgnoreCase("SHA512_RSA_MGF1")){
			sig_alg = "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
		}       
        // This name is not trimmed, so a value with surrounding spaces, or any unmatched value,
        // falls through to inclusive canonicalization with comments. It governs the
        // canonicalization of SignedInfo, not the Reference transforms.
        String c14n_method = CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;
        if(canonicalization_method.equalsIgnoreCase("EXCLUSIVE")){
        	c14n_method = CanonicalizationMethod.EXCLUSIVE;
		}else if(canonicalization_method.equalsIgnoreCase("EXCLUSIVE_WITH_COMMENTS")){
			c14n_method = CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS;
		}else if(canonicalization_method.equalsIgnoreCase("INCLUSIVE")){
			c14n_method = CanonicalizationMethod.INCLUSIVE;
        }else if(canonicalization_method.equalsIgnoreCase("INCLUSIVE_WITH_COMMENTS")){
        	c14n_method = CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;
		}
        CanonicalizationMethod cm = fac.newCanonicalizationMethod(c14n_method, (C14NMethodParameterSpec)null);
        List transforms = new ArrayList();
        transforms.add(transform1);
        transforms.add(transform2);
        
        // The empty URI makes the Reference cover the entire document containing the signature.
        Reference ref = fac.newReference("", fac.newDigestMethod(dig_alg, null),transforms, null, null);				        
        // Signing works on a fresh DOM copy, so the caller's JDOM document is untouched until
        // signXML replaces its root.
        Document doc = toDom(element.getDocument());

        // Sign into the root element, placing the signature before the last NameIDPolicy.
        org.w3c.dom.Element e = doc.getDocumentElement();
        DOMSignContext dsc = new DOMSignContext(privKey, e);
        NodeList nl = e.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol","NameIDPolicy");
        // With no NameIDPolicy, the next sibling is null, so the Signature is appended as the last
        // child of the root. Otherwise it goes just before the last NameIDPolicy.
        dsc.setNextSibling(nl.getLength() > 0 ? nl.item(nl.getLength()-1) : null);
        
        // Create the SignedInfo.
        SignedInfo si = fac.newSignedInfo(cm, fac.newSignatureMethod(sig_alg, null),Collections.singletonList(ref));

        // Create the KeyInfo containing the KeyValue.
        KeyInfoFactory kif = fac.getKeyInfoFactory();               
        // The public key is embedded as a KeyValue so a verifier can check the signature without a
        // separate certificate.
        KeyValue kv = kif.newKeyValue(pubKey);               
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));

        // Create the XMLSignature (but don't sign it yet).
        XMLSignature signature = fac.newXMLSignature(si, ki);

        // Marshal, generate, and sign the enveloped signature.
        signature.sign(dsc);
        
        // Converts the signed DOM root, now holding the Signature element, back into a JDOM
        // element for the caller.
        return new DOMBuilder().build(e);
	}
	
	/**
	 * Converts a JDOM document to a W3C DOM by serializing it to text and parsing that text again,
	 * rather than walking the tree.
	 */
	public static Document toDom(org.jdom.Document doc)throws Exception{
		StringWriter elemStrWriter = new StringWriter();
		XMLOutputter xmlOutputter = new XMLOutputter();
		// XMLOutputter writes with its default format, whose declared encoding is UTF-8, matching
		// the bytes produced below.
		xmlOutputter.output(doc, elemStrWriter);
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS on the SAML protocol
		// namespace and for the signature API to resolve namespaced nodes.
		dbf.setNamespaceAware(true);
		// External general and parameter entities are switched off so parsing does not fetch or
		// expand outside content.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Encoding with UTF-8 keeps the bytes consistent with the serialized declaration, so
		// non-ASCII text survives the round trip.
		ByteArrayInputStream bais = new ByteArrayInputStream(elemStrWriter.toString().getBytes("UTF-8"));
		return db.parse(bais);
	}
	
    /**
     * Note the argument order: the public key comes before the private key here, but
     * signSamlElement takes the private key first.
     */
    public static String signXML(String xml_data, PublicKey publicKey, PrivateKey privateKey, String canonicalization_method, String sign_method, String digest_method) throws Exception{
    	org.jdom.Document doc = Common.getSaxBuilder().build(new StringReader(xml_data));
    	// detach() ensures the signed element has no parent, since JDOM refuses to set an element
    	// that already has one as a document root.
    	doc.setRootElement((Element) signSamlElement(doc.getRootElement(), privateKey, publicKey, canonicalization_method, sign_method, digest_method).detach());
        // Serializes with XMLOutputter's default format, which does not reindent, so whitespace
        // covered by the signature is not altered on output.
        return new XMLOutputter().outputString(doc);
    }
}
