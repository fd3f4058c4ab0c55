package JalraTor;

 /**
  * Receives the view, its name and query, that CredentialDialog asks to create.
  */
 interface NewViewListener {
	 void visit(CredentialEvent credentialElement);
}
