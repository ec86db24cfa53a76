// Stand-in of the virtualization manager's web service port: not the real product. It sends nothing over
// the network; each call goes to the in-memory service registered for the endpoint address in the request context.
package com.vmware.vim25;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;

class InMemoryVimPort implements VimPortType, BindingProvider {
   private final Map<String, Object> requestContext = new HashMap<>();
   private final Map<String, Object> responseContext = new HashMap<>();
   private String sessionKey;

   private InMemoryVimService service() {
      String address = (String) requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
      InMemoryVimService service = InMemoryVimService.find(address);
      if (service == null) {
         throw new WebServiceException("No service at " + address);
      }
      return service;
   }

   // Without session maintenance every call is a new, unauthenticated session.
   private InMemoryVimService loggedIn() throws RuntimeFaultFaultMsg {
      InMemoryVimService service = service();
      if (!Boolean.TRUE.equals(requestContext.get(SESSION_MAINTAIN_PROPERTY)) || !service.hasSession(sessionKey)) {
         throw new RuntimeFaultFaultMsg("NotAuthenticated: the session is not authenticated");
      }
      return service;
   }

   @Override
   public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
      return service().getServiceContent();
   }

   @Override
   public UserSession login(ManagedObjectReference _this, String userName, String password, String locale) throws InvalidLoginFaultMsg {
      // The locale is ignored in this stub, unlike the real SessionManager Login, which sets the
      // new session's locale from it.
      UserSession session = service().login(userName, password);
      sessionKey = session.getKey();
      return session;
   }

   @Override
   public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      loggedIn().logout(sessionKey);
      sessionKey = null;
   }

   @Override
   public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
         List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
      return loggedIn().createContainerView(container, type, recursive);
   }

   @Override
   public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
         RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
      return loggedIn().retrieve(specSet, options, sessionKey);
   }

   @Override
   public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) throws RuntimeFaultFaultMsg {
      return loggedIn().continueRetrieve(token);
   }

   @Override
   public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
      loggedIn().destroyView(_this);
   }

   @Override
   public Map<String, Object> getRequestContext() {
      return requestContext;
   }

   @Override
   public Map<String, Object> getResponseContext() {
      return responseContext;
   }

   @Override
   public Binding getBinding() {
      // Throws in this stub, unlike a JAX-WS port proxy, whose getBinding returns the binding its
      // calls go through.
      throw new UnsupportedOperationException("The in-memory port has no protocol binding");
   }

   @Override
   public EndpointReference getEndpointReference() {
      // Both endpoint reference getters throw in this stub, unlike a JAX-WS SOAP port proxy, which
      // returns a reference to its endpoint.
      throw new UnsupportedOperationException("The in-memory port has no endpoint reference");
   }

   @Override
   public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
      throw new UnsupportedOperationException("The in-memory port has no endpoint reference");
   }
}
