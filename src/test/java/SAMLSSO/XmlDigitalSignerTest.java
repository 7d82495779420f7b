package SAMLSSO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDigitalSignerTest{
	static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	/**
	 * Two NameIDPolicy elements let a test tell first placement from last, and the accented Issuer
	 * text checks that non-ASCII content survives signing and reparsing.
	 */
	static final String REQUEST = "<samlp:AuthnRequest xmlns:samlp=\"" + SAMLP + "\" ID=\"a1\"><Issuer>sp\u00e9</Issuer>"
			+ "<samlp:NameIDPolicy Format=\"first\"/><samlp:NameIDPolicy Format=\"last\"/></samlp:AuthnRequest>";
	/**
	 * keyPair wraps checked exceptions in RuntimeException so that this static initializer can
	 * call it.
	 */
	static final KeyPair RSA = keyPair("RSA", 2048);

	static KeyPair keyPair(String type, int size){
		try{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(type);
			kpg.initialize(size);
			return kpg.generateKeyPair();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	static Document parse(String xml) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS matches nothing, so signature and
		// algorithm would return null.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static Element signature(Document doc){
		return (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
	}

	/**
	 * Throws NullPointerException when no element with that tag exists, because item(0) returns
	 * null.
	 */
	static String algorithm(Document doc, String tag){
		return ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, tag).item(0)).getAttribute("Algorithm");
	}

	static boolean validates(Document doc, PublicKey key) throws Exception{
		// The context is tied to the Signature node inside doc, so edits made to doc after parsing
		// change what validate computes.
		DOMValidateContext context = new DOMValidateContext(key, signature(doc));
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	@Test
	public void signsBeforeLastNameIDPolicyAndValidates() throws Exception{
		Document doc = parse(XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "EXCLUSIVE", "RSA_SHA256", "SHA256"));
		// The cast assumes an element directly follows the Signature, with no whitespace text node
		// between them.
		Element next = (Element) signature(doc).getNextSibling();
		assertEquals("NameIDPolicy", next.getLocalName());
		assertEquals("last", next.getAttribute("Format"));
		assertEquals("sp\u00e9", doc.getElementsByTagName("Issuer").item(0).getTextContent());
		assertTrue(validates(doc, RSA.getPublic()));

		// Changing signed content must break validation, which shows that the Issuer text is
		// covered by the digest.
		doc.getElementsByTagName("Issuer").item(0).setTextContent("changed");
		assertFalse(validates(doc, RSA.getPublic()));
	}

	@Test
	public void withoutNameIDPolicySignatureIsLastChild() throws Exception{
		// Empty algorithm names are accepted; with no NameIDPolicy present, the Signature becomes
		// the root's last child.
		Document doc = parse(XmlDigitalSigner.signXML("<root><a/></root>", RSA.getPublic(), RSA.getPrivate(), "", "", ""));
		assertEquals(doc.getDocumentElement(), signature(doc).getParentNode());
		assertNull(signature(doc).getNextSibling());
	}

	@Test
	public void ripemd160DigestSignsAndValidates() throws Exception{
		Document doc = parse(XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "", "RSA_SHA256", "RIPEMD160"));
		assertEquals("http://www.w3.org/2001/04/xmlenc#ripemd160", algorithm(doc, "DigestMethod"));
		assertTrue(validates(doc, RSA.getPublic()));
	}

	@Test
	public void namesPickAlgorithms() throws Exception{
		// Names are matched without regard to case and surrounding spaces.
		Document doc = parse(XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "exclusive", " Sha512_Rsa_Mgf1 ", " sha3_256 "));
		assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha3-256", algorithm(doc, "DigestMethod"));
		assertEquals("http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", algorithm(doc, "SignatureMethod"));
		assertEquals("http://www.w3.org/2001/10/xml-exc-c14n#", algorithm(doc, "CanonicalizationMethod"));

		// Unknown names fall back to a SHA-1 digest, an RSA-SHA1 signature and inclusive
		// canonicalization with comments.
		doc = parse(XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "unknown", "unknown", "unknown"));
		assertEquals("http://www.w3.org/2000/09/xmldsig#sha1", algorithm(doc, "DigestMethod"));
		assertEquals("http://www.w3.org/2000/09/xmldsig#rsa-sha1", algorithm(doc, "SignatureMethod"));
		assertEquals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", algorithm(doc, "CanonicalizationMethod"));

		doc = parse(XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "", "RSA_SHA384", ""));
		assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", algorithm(doc, "SignatureMethod"));

		// With a DSA key and an empty sign method name, the signature method follows the key type.
		KeyPair dsa = keyPair("DSA", 1024);
		doc = parse(XmlDigitalSigner.signXML(REQUEST, dsa.getPublic(), dsa.getPrivate(), "", "", "SHA256"));
		assertEquals("http://www.w3.org/2000/09/xmldsig#dsa-sha1", algorithm(doc, "SignatureMethod"));
	}

	@Test
	public void errorsPropagate(){
		// An unclosed root element fails parsing, and an ECDSA method paired with an RSA key fails
		// signing.
		assertThrows(Exception.class, () -> XmlDigitalSigner.signXML("<root>", RSA.getPublic(), RSA.getPrivate(), "", "", ""));
		assertThrows(Exception.class, () -> XmlDigitalSigner.signXML(REQUEST, RSA.getPublic(), RSA.getPrivate(), "", "ECDSA_SHA256", ""));
	}

	@Test
	public void toDomIsNamespaceAware() throws Exception{
		// Counting by namespace URI shows that the samlp prefix binding survives the conversion
		// from JDOM to DOM.
		Document doc = XmlDigitalSigner.toDom(new SAXBuilder().build(new ByteArrayInputStream(REQUEST.getBytes("UTF-8"))));
		assertEquals(2, doc.getElementsByTagNameNS(SAMLP, "NameIDPolicy").getLength());
		assertEquals("sp\u00e9", doc.getElementsByTagName("Issuer").item(0).getTextContent());
	}
}
