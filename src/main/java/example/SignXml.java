package example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import SAMLSSO.XmlDigitalSigner;

/**
 * Example: signs an XML file with a new key pair and prints the signed XML.
 * Arguments: file, key type (RSA, DSA or EC), canonicalization, sign method, digest method.
 */
public class SignXml{
	public static void main(String[] args) throws Exception{
		String xml_data = new String(Files.readAllBytes(Paths.get(args[0])));
		KeyPair key_pair = KeyPairGenerator.getInstance(args[1]).generateKeyPair();
		System.out.println(XmlDigitalSigner.signXML(xml_data, key_pair.getPublic(), key_pair.getPrivate(), args[2], args[3], args[4]));
	}
}
