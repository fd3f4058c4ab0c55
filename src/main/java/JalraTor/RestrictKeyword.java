package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A CompilableNode that restricts access by user, role, auth token or HTTP method.
 * <br /><br />
 * At the top of a script the keyword answers an unauthorized request with 401 Unauthorized
 * (no user known) or 403 Forbidden (user known but not authorized). Used as a block, the
 * contents are processed only for an authorized request, otherwise the else block is processed.
 * <br /><br />
 * Example:
 * <code><pre>
 * &lt;restrict role="test"&gt;
 *   As
 *   &lt;uservar/&gt;
 * &lt;/restrict&gt;
 * </pre></code>
 */
public class RestrictKeyword implements CompilableNode, NamedNode {
	private String name = null;
	static final OperatorDef KEYWORD 
		= new OperatorDef("restrict", "rsb:restrict", "api:restrict", "arc:restrict");
	public boolean global = true;
	public static final int SCOPE_TOP = 0;
	public static final int SCOPE_BLOCK = 1;
	public int scope = SCOPE_TOP;
	private XmlNode node;
	private CompilableNode elseBlock;
	private FormatterParser userExpr = null;       // - Users allowed by this keyword or null
	private FormatterParser roleExpr = null;       // - Roles allowed by this keyword or null
	private FormatterParser authTokenExpr = null;  // - Auth Tokens that are authorized by this keyword or null
	private FormatterParser authSchemeExpr = null; // - The authentification Scheme (Basic, "", Digest, Negotiate)
	private FormatterParser methodExpr = null;     // - GET,PUT,POST,...
	private String resultMessage="";             // - returned message of the auth script
	private String resultDetail="";              // - returned detail of the auth script
	private String basePath = null;

	/**
	 * Create an RestrictKeyword from its XML source
	 */
	public RestrictKeyword(XmlNode node) throws ConfigurationException { 
		this.node = node;
		name = KEYWORD.buildKey(node);
		basePath = this.node.getScriptPath();
		elseBlock = null;
		Vector children = this.node.getChildren();
		
		if (children != null && children.size() > 0) {
			scope = SCOPE_BLOCK ;            // - SCOPE_BLOCK: All sub elements are checked
		}

		if (scope == SCOPE_TOP) { // is only possible at top level
			ParserFactory.createParser(node.getParent());
			if (!(node.getParent().element instanceof ElementKind)) {
				throw new ConfigurationException(getName(), getName() + " can only appear at the top of the script.", node);
			}
		}

		// Get Configurationsettings
		int i = 0;
		String p, v;
		XmlAttribute attribute;
		Enumeration keys = node.attributes.elements();
		while (keys.hasMoreElements()) {
			attribute = (XmlAttribute)keys.nextElement();
			p = attribute.getName();
			v = attribute.getValue();
			if (p.toLowerCase().startsWith("user")) {
				userExpr = new FormatterParser(v, this.node);
			} else if (p.equalsIgnoreCase("role")) {
				roleExpr = new FormatterParser(v, this.node);
			} else if (p.equalsIgnoreCase("authtoken")) {
				authTokenExpr = new FormatterParser(v, this.node);
			} else if (p.equalsIgnoreCase("visibility")) {
				global = !v.equalsIgnoreCase("local");
			} else if (p.equalsIgnoreCase("authscheme")) {
				authSchemeExpr = new FormatterParser(v, this.node);
			} else if (p.equalsIgnoreCase("method")) {
				methodExpr = new FormatterParser(v, this.node);
			} else {
				throw new ConfigurationException(getName(), "Unknown attribute " + p + ".", node);
			}
			i++;
		}

	}

	/**
	 * Constructor 
	 * @param user
	 * @param roles
	 * @param basePath
	 * @throws ConfigurationException
	 */
	public RestrictKeyword(String user, String roles, String basePath) throws ConfigurationException {
		if (!StringUtils3.isNullOrEmpty(user)) {
			userExpr = new FormatterParser(user, null);
		}
		if (!StringUtils3.isNullOrEmpty(roles)) {
			roleExpr = new FormatterParser(roles, null);
		}
		this.basePath = basePath;
	}


	/**
	 * Process this keyword.
	 * @param rsbRoot the current request context.
	 * @throws ConnectorException 
	 */
	@Override
	public void execute(RequestContext rsbRoot) throws ConnectorException  {
		if (scope == SCOPE_BLOCK) {
			boolean authorized = isAuthorized(rsbRoot);
			if (authorized) {
				// Process the contents of this block in order.
				Enumeration elems = node.getChildren().elements();
				CompilableNode ihtml;
				while (elems.hasMoreElements()) {
					ihtml = (CompilableNode)((XmlNode)elems.nextElement()).element;
					if (ihtml != null) {
						ihtml.execute(rsbRoot);
					}
				}
			} else {
				if (elseBlock != null) {
					elseBlock.execute(rsbRoot);
				}
			}
		}
	}


	/**
	 * Returns true if the current request is authorized for this resource.
	 * 
	 * @param rsbRoot the current RequestContext.
	 * @return true if the current request is authorized for this resource. 
	 */
	public boolean isAuthorized(RequestContext rsbRoot) throws ConnectorException {
		String user = null, 
				roles, 
				password = "", 
				authScheme, 
				userTemplate, 
				roleTemplate, 
				authToken ,
				httpMethod,
				tokenAtHeader;

		String[] users, authTokens;
		boolean isAuthorized = false,
				fromAtToken = false;
		LogSession clientSession = CurrentContext.getContext();

		//-----------------------------------------------------------------------------------------
		// METHOD check
		//-----------------------------------------------------------------------------------------
		httpMethod = (clientSession == null ) ? rsbRoot.getInputNode().getAttribute("data:httpmethod") : clientSession.getRequest().getMethod();
		String methodExprResult = (methodExpr == null) ? null : methodExpr.evaluate(rsbRoot);

		if (methodExprResult != null) {
			String[] arr2 = StringUtils3.split(methodExprResult, true, new char[] {}, true, true);
			boolean found = false;
			if ((arr2 != null) && (arr2.length > 0)) {
				for (int cc = 0; (!found && (cc < arr2.length)); cc++) {
					found = (StringUtils3.isEqual("*", arr2[cc]) || StringUtils3.isEqualIgnoreCase(httpMethod, arr2[cc]));
				}
			} 
			if (!found) {
				return false;
			}
		}

		//-----------------------------------------------------------------------------------------
		// VOTE check
		//-----------------------------------------------------------------------------------------
		userTemplate = (userExpr == null) ? null : userExpr.evaluate(rsbRoot);
		roleTemplate = (roleExpr == null) ? null : roleExpr.evaluate(rsbRoot);
		roles = roleTemplate;
		String[] roleArray = splitPatterns(roles);

		authTokens = (authTokenExpr == null) ? null : StringUtils3.split(authTokenExpr.evaluate(rsbRoot), true, new char[] {}, true, true); 

		authToken = null;

		String user1 = null;
		if (clientSession != null) {
			user1 = clientSession.getUser();

			// Try to find the AuthToken by looking for special headerfields
			authToken = clientSession.getRequest().getHeader(AuthOptionNames.TOKEN_HEADER);
			if (authToken == null) {
				authToken = clientSession.getRequest().getHeader(AuthOptionNames.TOKEN_HEADER_ALTERNATE);
			}

			if (authToken == null) {
				authToken = clientSession.getRequest().getHeader(AuthOptionNames.TOKEN_HEADER_FALLBACK);
			}

			if (authToken == null) {
				authToken = clientSession.getRequest().getParameter("@" + AuthOptionNames.AUTH_TOKEN);
				String queryString = clientSession.getRequest().getQueryString();
				fromAtToken = queryString != null && queryString.indexOf("@"+AuthOptionNames.AUTH_TOKEN) >= 0;
			}

			// If the token is not set, look for it in the URL path
			if (authToken==null) {
				tokenAtHeader = findAtSegment(clientSession);
				if (tokenAtHeader != null) {
					fromAtToken = true;
					authToken = tokenAtHeader ;
				}
			}
		}

		if (authToken == null) {
			authToken = rsbRoot.options.authToken;
		}	

		if (userTemplate != null) {
			if (!StringUtils3.isNullOrEmpty(user1)) {
				users = splitPatterns(userTemplate);
				isAuthorized = StringUtils3.matchesAny(user1, users);
			}
		}
		// Try to validate roles
		if (roleArray != null && !isAuthorized && !StringUtils3.isNullOrEmpty(user1)) {
			for (int i = 0; i < roleArray.length; i++) {
				if (clientSession.isInRole(roleArray[i])) {
					isAuthorized = true;
					break;
				}
			}
		}
		// Try to validate auth tokens
		if (authTokens != null && !isAuthorized && !StringUtils3.isNullOrEmpty(authToken)) {
			for (int i = 0; i < authTokens.length; i++) {
				if (authToken.equals(authTokens[i])) {
					isAuthorized = true;
					break;
				}
			}
		}

		if (!isAuthorized) {
			RequestContext subRoot = rsbRoot.createSubContext(rsbRoot.getParent(), rsbRoot.variables, rsbRoot.writer);
			subRoot.options = EngineOptions.copy(rsbRoot.options);
			subRoot.options.owner = null;
			OperationContext context = new ExecutionContext2(subRoot);

			String currentResouce = StringUtils3.normalize(basePath);    // The current resource, relative to the auth base URL
			String authBaseUri  = StringUtils3.normalize(rsbRoot.options.authBaseUrl);   // The current AuthBaseUri.
			if (authBaseUri != null && currentResouce.indexOf(authBaseUri)!=-1 && authBaseUri.length() < currentResouce.length()) {
				currentResouce = currentResouce.substring(authBaseUri.length());
			}

			ResultRow parameters = null;
			ResultRow retRows[] = null;
			// Check authorization of the already known user
			if ( !StringUtils3.isEmpty(ScriptHost.authorizationScript) && !StringUtils3.isEmpty(user1)) {
				parameters = context.getRoot();
				parameters.setAttribute(AuthOptionNames.USER,user1);
				parameters.setAttribute(AuthOptionNames.CREDENTIALS,""); // Needs to be set,
				if (clientSession != null) {
					parameters.setAttribute(AuthOptionNames.METHOD,httpMethod);
					parameters.setAttribute(AuthOptionNames.URL,
							clientSession.getRequest().getUrl()
							);
				} else {
					parameters.setAttribute(AuthOptionNames.METHOD,httpMethod);
				}
				parameters.setAttribute(AuthOptionNames.RESOURCE,currentResouce);
				parameters.setAttribute(AuthOptionNames.AUTH_TOKEN,authToken);
				parameters.setAttribute(AuthOptionNames.USERS,userTemplate);
				parameters.setAttribute(AuthOptionNames.ROLES,roleTemplate);
				parameters.setAttribute(AuthOptionNames.PRE_CHECK,"true");
				retRows = context.queryRange(ScriptHost.authorizationScript, parameters, context.getCatalog());

				if (retRows != null && retRows.length > 0) {
					ResultRow retRow = retRows[0];
					String authorized = retRow.getAttribute(AuthOptionNames.AUTHORIZED);
					resultMessage = retRow.getAttribute(AuthOptionNames.MESSAGE);
					resultDetail = retRow.getAttribute(AuthOptionNames.DETAIL);
					if(authorized != null && 
							authorized.equalsIgnoreCase("true")) {
						isAuthorized = true;
					}
				}

				if (!isAuthorized) {
					user1=null;
				}				
			}  

			// Try to authenticate with the Authorization header
			if (!isAuthorized) {
				user = user1;
				password = "";
				authScheme = "";
				String auth = "";
				if (clientSession != null) {
					auth = rsbRoot.findItem("_httpheaders").getAttribute("Authorization");
					if (auth != null && auth.length() > 0) {
						String [] arr = auth.split(" ");
						if (arr.length > 1) {
							authScheme = arr[0];
							auth = arr[1];
							if (authScheme.toLowerCase().equals("basic")) {
								user = StringUtils3.bytesToString(StringUtils3.decodeBase64(auth));
								int idx = user.indexOf(':');
								if (idx >= 0) {
									password = user.substring(idx + 1);
									user = user.substring(0, idx);
								}  
							} else if (authScheme.toLowerCase().equals("bearer")) {
								// The bearer token is passed as the password
								user = "";
								password = auth;
							}
						}
					}
				}

				// Only if the Script was programmed to validate user.
				if (!StringUtils3.isEmpty(ScriptHost.userValidationScript)) {
					if ((!StringUtils3.isNullOrEmpty(user)) || (!StringUtils3.isNullOrEmpty(authToken))
							|| (StringUtils3.isEqualIgnoreCase(authScheme, "bearer") && !StringUtils3.isNullOrEmpty(password))) {
						parameters = context.getRoot();
						parameters.setAttribute(AuthOptionNames.USER,user);
						parameters.setAttribute(AuthOptionNames.PASSWORD,password);
						parameters.setAttribute(AuthOptionNames.AUTH_SCHEME,authScheme);
						parameters.setAttribute(AuthOptionNames.AUTH_TOKEN,authToken);
						parameters.setAttribute(AuthOptionNames.TOKEN_IN_PATH,""+fromAtToken); // Auth per path
						retRows = context.queryRange(ScriptHost.userValidationScript, parameters, context.getCatalog());
						if (retRows != null && retRows.length > 0) {
							ResultRow retRow = retRows[0];
							String authorized = retRow.getAttribute(AuthOptionNames.AUTHORIZED);

							resultMessage = retRow.getAttribute(AuthOptionNames.MESSAGE);
							resultDetail = retRow.getAttribute(AuthOptionNames.DETAIL);

							if(authorized != null && authorized.equalsIgnoreCase("true") ) {
								// Take the user returned by the query. With token authentication
								// the session user may still be null.
								if (clientSession != null) {
									user1= clientSession.getUser();
								}
								if (StringUtils3.isNullOrEmpty(user1)) {
									user1 = retRow.getAttribute(AuthOptionNames.USER);
								} else {
									if (!StringUtils3.areEqual(user1, retRow.getAttribute(AuthOptionNames.USER))) {
										user1 = retRow.getAttribute(AuthOptionNames.USER);
									}
								}
							}
						}
					}
				}

				if (!StringUtils3.isEmpty(ScriptHost.authorizationScript) && (!StringUtils3.isNullOrEmpty(user1) || !StringUtils3.isNullOrEmpty(authToken)))  {
					parameters = context.getRoot();
					parameters.setAttribute(AuthOptionNames.USER,user1);
					parameters.setAttribute(AuthOptionNames.CREDENTIALS,""); // Need to be set,
					if (clientSession != null) {
						parameters.setAttribute(AuthOptionNames.METHOD,httpMethod);
						parameters.setAttribute(AuthOptionNames.URL,clientSession.getRequest().getUrl());
					} else {
						parameters.setAttribute(AuthOptionNames.METHOD,httpMethod);
					}
					parameters.setAttribute(AuthOptionNames.RESOURCE,currentResouce);
					parameters.setAttribute(AuthOptionNames.USERS,userTemplate);
					parameters.setAttribute(AuthOptionNames.ROLES,roleTemplate);
					parameters.setAttribute(AuthOptionNames.PRE_CHECK,"false");

					retRows = context.queryRange(ScriptHost.authorizationScript, parameters, context.getCatalog());

					if (retRows != null && retRows.length > 0) {
						ResultRow retRow = retRows[0];
						String authorized = retRow.getAttribute(AuthOptionNames.AUTHORIZED);
						resultMessage = retRow.getAttribute(AuthOptionNames.MESSAGE);
						resultDetail = retRow.getAttribute(AuthOptionNames.DETAIL);

						if(authorized != null &&
								authorized.equalsIgnoreCase("true")) {
							isAuthorized = true;
						}
					}
				}
			}      		
		}
		//------------------------------------------------------------------------------------
		// Remember the authorized user
		//------------------------------------------------------------------------------------
		if (isAuthorized && !StringUtils3.isNullOrEmpty(user1)) {
			RsbTemplateAttributes datapath1 = (RsbTemplateAttributes)rsbRoot.findItem(RsbTemplateAttributes.NAMESPACE_PREFIX);
			datapath1.defaultUser = user1;
		}

		//------------------------------------------------------------------------------------
		// DENY USER
		//------------------------------------------------------------------------------------
		if (scope != RestrictKeyword.SCOPE_BLOCK) {
			if (!isAuthorized && clientSession != null) {
				RowKey headers = rsbRoot.findItem("_httpheaders");
				String scheme = (authSchemeExpr == null) ? "Basic" : authSchemeExpr.evaluate(rsbRoot);
				if (StringUtils3.isEqualIgnoreCase(scheme, "Basic")) {
					headers.setAttribute("WWW-Authenticate", "Basic realm=\"Example Realm\"");
				}
				if (StringUtils3.isEqualIgnoreCase(scheme, "")) {
					headers.setAttribute("WWW-Authenticate", "");
				}
				if (StringUtils3.isEqualIgnoreCase(scheme, "Negotiate")) {
					headers.setAttribute("WWW-Authenticate", "Negotiate");
				}
				if (StringUtils3.isEqualIgnoreCase(scheme, "Digest")) {
					headers.setAttribute("WWW-Authenticate", "Digest");
				}
                
                RowKey response = rsbRoot.findItem("_response");
				if (StringUtils3.isNullOrEmpty(user1)) {
					response.setAttribute("statuscode", "401");
					response.setAttribute("statusdescription", "Unauthorized.");
                    clientSession.getResponse().setStatus(401, "Unauthorized.");
				} else {
					response.setAttribute("statuscode", "403");
					response.setAttribute("statusdescription", "Forbidden.");
                    clientSession.getResponse().setStatus(403, "Forbidden.");
				}
			}
		}
		return isAuthorized;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getResultDetail() {
		return resultDetail;
	}



	@Override
	public void addChild(XmlNode xmlNode)throws ConfigurationException {
		if (xmlNode.element instanceof ElseTag) {
			node.removeChild(xmlNode);
			elseBlock = (ElseTag)xmlNode.element;
		}
	}

	public static String findAtSegment(LogSession clientSession)   {
		if (clientSession==null) {        		
			return null;
		}
		String uri = clientSession.getRequest().getRequestPath();
		String partBase =  uri.substring(new String(clientSession.getRequest().getPathPrefix()).length(),uri.length());
		String ret = null;
		if (partBase.length() > 1) {
			String[] arr = partBase.split("/");
			for (String str:arr) {
				if (str.startsWith("@") && str.length()>1) {
					ret = str.substring(1);
					break;
				}
			}

			if (ret!=null) {
				return ret;
			}

		}    	
		return null;  	
	} 

	private static String[] splitPatterns(String string) {
		if (StringUtils3.isEmpty(string)) {
			return null;
		}		
		String [] normal = StringUtils3.split(string, true, new char[] {}, true, true);
		String [] escape;
		if (string.indexOf('\\') < 0) {
			return normal;
		}
		escape = StringUtils3.split(string, true, new char[] {}, true, true, true);
		String [] ret = new String[normal.length + escape.length];
		for (int i=0; i<normal.length && i<escape.length; i++) {
			ret[2*i] = normal[i];
			ret[2*i+1] = escape[i];
		}
		return ret;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Create an RSBRestrictKeyword-object.
	 * 
	 * @param name - Representation in a sourceBuilder
	 * @param scope - shows if the context is top or inside a block
	 * @param user - Users allowed by this keyword or null
	 * @param role - Roles allowed by this keyword or null
	 * @param authToken - Auth tokens allowed by this keyword or null
	 * @param global - false if the visibility is local
	 * @param authScheme - The scheme for user-authentification of the resource.
	 * @param methods - The methods that are authorized by this resource.
	 * @param basePath - The path of the parsed resource. 
	 * @throws ConfigurationException
	 */
	public RestrictKeyword(
			String name, 
			int scope, 
			String user, 
			String role, 
			String authToken, 
			boolean global, 
			String authScheme, 
			String methods, 
			String basePath) throws ConfigurationException {

		this.name = name;
		this.scope = scope;

		if (user != null) 
			userExpr = new FormatterParser(user, null);

		if (role != null) 
			roleExpr = new FormatterParser(role, null);

		if (authToken != null) 
			authTokenExpr = new FormatterParser(authToken, null);

		this.global = global;

		if (authScheme != null)
			authSchemeExpr = new FormatterParser(authScheme, null);

		if (methods!= null)
			methodExpr = new FormatterParser(methods, null);

		this.basePath = basePath; 
	}


	@Override
	public void compile(SourceBuilder sourceBuilder) throws ConnectorException {
		if (scope == SCOPE_TOP)
			throw new ConnectorException(OperatorDef.withPrefix(getName(), "compile"), "The file RSBRestrictKeyWord only should be compiled via RSBRootKeyWord.");

		if (sourceBuilder instanceof CodeBuilder) {
			emitCompiled((CodeBuilder)sourceBuilder);
		} else {
			sourceBuilder.unsupported(getName());
		}

	}

	/**
	 * Emits the code of a restricted block and its else block.
	 * @param sourceBuilder
	 * @throws ConnectorException 
	 */
	private void emitCompiled(CodeBuilder sourceBuilder) throws ConnectorException {
		if (node != null)
			sourceBuilder.appendValue(node).newLine();	
		sourceBuilder.append("if (");
		sourceBuilder.appendNew("RSBRestrictKeyWord", getName(), scope, userExpr, roleExpr, authTokenExpr, global, authSchemeExpr, methodExpr, "getFileBeingParsed()")
		.append(".isAuthorized(");
		sourceBuilder.appendContext().append(")) {").newLine().indent();

		Enumeration elems = node.getChildren().elements();
		CompilableNode ckey;
		while (elems.hasMoreElements()) {
			ckey = (CompilableNode)((XmlNode)elems.nextElement()).element;
			if (ckey != null) {
				ckey.compile(sourceBuilder); 
			}
		}
		if (this.elseBlock != null) {
			sourceBuilder.outdent().append("} else {").newLine().indent();
			elseBlock.compile(sourceBuilder); 
		}
		sourceBuilder.outdent().append("}").newLine();
	}

	/**
	 * Emits the code of a top-level restriction.
	 * @throws ConnectorException 
	 */
	public String compileInit(SourceBuilder sourceBuilder) throws ConnectorException {
		if (scope == SCOPE_BLOCK)
			throw new ConnectorException(OperatorDef.withPrefix(getName(), "compile"), "The block RSBRestrictKeyWord only should not be compiled via compileInit.");

		if (sourceBuilder instanceof CodeBuilder) {
			return emitInit((CodeBuilder)sourceBuilder);
		} else {
			sourceBuilder.unsupported(getName());
		}
		return null;


	}

	private String emitInit(CodeBuilder sourceBuilder) throws ConnectorException {

		if (node != null) {
			sourceBuilder.appendValue(node).newLine();
		}
		String ret = sourceBuilder.declareNew("RSBRestrictKeyWord", getName(), scope, userExpr, roleExpr, authTokenExpr, global, authSchemeExpr, methodExpr, "getFileBeingParsed()");
		sourceBuilder.endStatement();
		return ret;
	}

	public String getBasePath() {
		return basePath;
	}

	/**
	 *  The path of the parsed resource .
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}



}
