package JalraTor;

 /**
  * Visitor over credential elements.
  */
 interface ElementVisitor2 {
	 void visit(CredentialEvent credentialElement);
}
