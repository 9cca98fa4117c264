package app.ui;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaxLengthPatternField extends FormField {
  private int maxLength=0;
  private Vector patterns=null;
  /**
   * Costruttore di default
   */
  public MaxLengthPatternField() {
    this(0,false,null);
  }
  /**
   * Costruttore
   * @param maxLen int
   * @param upperCase boolean
   * @param ptrns Vector
   */
  public MaxLengthPatternField(int maxLen,boolean upperCase,Vector ptrns) {
    maxLength=maxLen;
    patterns=ptrns;
    setDocument(new UnlimitedDocument(maxLen,upperCase));
  }
  /**
   * 
   * @return String
   */
  @Override
  public final String getDisplayValue() {
    return getText();
  }
  /**
   * Imposta il testo troncandolo alla lunghezza massima
   * @param value String
   */
  @Override
  public final void setValue(String value) {
    // A maxLength of 0 disables truncation. With max 5, "abcdefg" becomes "abcde".
    if(maxLength>0 && value!=null && value.length()>maxLength) {
      setText(value.substring(0,maxLength));
      return;
    }
    setText(value);
  }
  /**
   * Verifica che il testo rispetti almeno uno dei pattern
   * @param errMsg String[]
   * @return boolean
   */
  @Override
  public final boolean validateInput(String[] errMsg) {
    boolean res=true;
    // With no patterns every text is valid and errMsg is left untouched.
    if(patterns==null || patterns.size()<=0)
      return res;
    if(errMsg!=null && errMsg.length>0)
      errMsg[0]="";
    // Passes if any pattern matches the whole text: patterns "[0-9]+" and "[A-Z]{2}" accept "AB".
    // On failure errMsg names only the first pattern tried, and it is cleared on success.
    for(int i=0;i<patterns.size();i++) {
      String curPattern=patterns.elementAt(i).toString();
      Pattern p=Pattern.compile(curPattern);
      Matcher m=p.matcher(getText());
      res=m.matches();
      if(res) {
        if(errMsg!=null && errMsg.length>0)
          errMsg[0]="";
        break;
      }
        
      if(errMsg!=null && errMsg.length>0 && errMsg[0].length()==0)
        errMsg[0]=": valore \""+getText()+"\" non valido rispetto al pattern \""+curPattern+"\"";
    }
    return res;
  }
}
