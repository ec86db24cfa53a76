/*
 * Holds seven hex color strings, one each for begin keywords, end keywords, keywords, literals,
 * built-ins, strings and comments, which the highlighter wraps around those parts of query text.
 * Values come from field defaults, from Colors constants whose toString yields the hex code, or
 * from raw strings that must pass a hex pattern check. No setters are shown, so the colors are
 * fixed once construction finishes.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.queryutilities;

import java.util.Arrays;
import java.util.List;

/**
 * class Highlighting Config controls the color of each component in content in the HTML.
 * 
 */
public class HighlightingConfig {
   /**
    * Anchored so the whole string must be a hash followed by exactly six or three hex digits in
    * either case: "#0f0" and "#00FF00" pass, while "00FF00" and "#0F0F" fail.
    */
   private static final String COLOR_HEX_REGEX = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
   
   /**
    * All supported color by the query highlighter.
    */
   public enum Colors{
      /**
       * Each constant overrides toString to return its hex code, and the fields store that string
       * rather than the enum, so getters always hand out a code.
       */
      WHITE
      {
         public String toString() {
            return "#FFFFFF";
         }
      }, 
      SILVER
      {
         public String toString() {
            return "#C0C0C0";
         }
      },
      GRAY
      {
         public String toString() {
            return "#808080";
         }
      },
      BLACK
      {
         public String toString() {
            return "#000000";
         }
      },
      RED
      {
         public String toString() {
            return "#FF0000";
         }
      },
      MAROON
      {
         public String toString() {
            return "#800000";
         }
      },
      YELLOW
      {
         public String toString() {
            return "#FFFF00";
         }
      },
      OLIVE
      {
         public String toString() {
            return "#808000";
         }
      },
      LIME
      {
         public String toString() {
            return "#00FF00";
         }
      },
      GREEN
      {
         public String toString() {
            return "#008000";
         }
      },
      AQUA
      {
         public String toString() {
            return "#00FFFF";
         }
      },
      TEAL
      {
         public String toString() {
            return "#008080";
         }
      },
      BLUE
      {
         public String toString() {
            return "#0000FF";
         }
      },
      NAVY
      {
         public String toString() {
            return "#000080";
         }
      },
      FUCHSIA
      {
         public String toString() {
            return "#FF00FF";
         }
      },
      PURPLE
      {
         public String toString() {
            return "#800080";
         }
      }    
   }
   
   //Color Codes;
   private String beginColorCode = Colors.MAROON.toString();
   /**
    * These defaults apply only through the no-argument constructor; begin and keyword text share
    * maroon by default.
    */
   private String endColorCode = Colors.BLACK.toString();
   private String keywordColorCode = Colors.MAROON.toString();
   private String literalColorCode = Colors.BLUE.toString();
   private String builtInColorCode = Colors.PURPLE.toString();
   private String stringColorCode = Colors.GREEN.toString();
   private String commentColorCode = Colors.NAVY.toString();  
   
   public HighlightingConfig(){};
   
   /**
    * Create a highlighting config with Colors enums
    */
   public HighlightingConfig(Colors beginColorCode, Colors endColorCode, Colors keywordColorCode,
         Colors literalColorCode, Colors builtInColorCode, Colors stringColorCode,
         Colors commentColorCode) {   
      
      // Passing a null constant here throws NullPointerException from toString, before any later
      // field is set.
      this.beginColorCode = beginColorCode.toString();
      this.endColorCode = endColorCode.toString();
      this.keywordColorCode = keywordColorCode.toString();
      this.literalColorCode = literalColorCode.toString();
      this.builtInColorCode = builtInColorCode.toString();
      this.stringColorCode = stringColorCode.toString();
      this.commentColorCode = commentColorCode.toString();
   }
   
   /**
    * Create a highlighting config with string of color code 
    */
   public HighlightingConfig(String beginColorCode, String endColorCode, String keywordColorCode, String literalColorCode, 
         String builtInColorCode, String stringColorCode, String commentColorCode) {
      // All seven strings are checked before any field is assigned, so an instance is never built
      // with only some codes valid. The first bad code ends construction with
      // IllegalArgumentException naming it. A null code throws NullPointerException from matches
      // instead.
      List<String> colorCodes = Arrays.asList(beginColorCode,endColorCode,keywordColorCode,
            literalColorCode,builtInColorCode,stringColorCode,commentColorCode);
      
      colorCodes.forEach((String colorCode) -> {
         if (!validateColorCode(colorCode)){
            throw new IllegalArgumentException(colorCode + " is an invalid color code");
         }
      });
      this.beginColorCode = beginColorCode;
      this.endColorCode = endColorCode;
      this.keywordColorCode = keywordColorCode;
      this.literalColorCode = literalColorCode;
      this.builtInColorCode = builtInColorCode;
      this.stringColorCode = stringColorCode;
      this.commentColorCode = commentColorCode;
   }
   
   public String getBeginColorCode() {
      return beginColorCode;
   }
   
   public String getEndColorCode() {
      return endColorCode;
   }
   
   public String getKeywordColorCode() {
      return keywordColorCode;
   }
   
   public String getLiteralColorCode() {
      return literalColorCode;
   }
   
   public String getBuiltInColorCode() {
      return builtInColorCode;
   }
   
   public String getStringColorCode() {
      return stringColorCode;
   }
   
   public String getCommentColorCode() {
      return commentColorCode;
   }
   
   /**
    * Ensure color code is valid
    */
   private boolean validateColorCode(String colorCode) {
      // String.matches tests the entire string against the pattern, so a valid code followed by
      // extra text, as in "#FFFFFFx", is rejected.
      return colorCode.matches(COLOR_HEX_REGEX);
   }
}
