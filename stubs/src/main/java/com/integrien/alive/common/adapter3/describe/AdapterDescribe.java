// Stand-in of the host's adapter describe: not the real product. It reads the resource kind keys
// from a describe.xml.
package com.integrien.alive.common.adapter3.describe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdapterDescribe {

   private final List<String> resourceKinds;

   private AdapterDescribe(List<String> resourceKinds) {
      this.resourceKinds = resourceKinds;
   }

   /** Reads the describe file at this path; fails when it is missing or not a describe. */
   public static AdapterDescribe make(String path) {
      File file = new File(path);
      if (!file.isFile()) {
         throw new IllegalArgumentException("Describe file not found: " + path);
      }
      try {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
         List<String> kinds = new ArrayList<>();
         NodeList nodes = root.getElementsByTagName("ResourceKind");
         for (int i = 0; i < nodes.getLength(); i++) {
            kinds.add(((Element) nodes.item(i)).getAttribute("key"));
         }
         return new AdapterDescribe(Collections.unmodifiableList(kinds));
      } catch (Exception e) {
         throw new IllegalArgumentException("Cannot read describe file " + path + ": " + e.getMessage(), e);
      }
   }

   public List<String> getResourceKinds() {
      return resourceKinds;
   }
}
