package de.gartevan.calvasync.util.os.windows;

import com.sun.jna.platform.win32.COM.COMBindingBaseObject;
import com.sun.jna.platform.win32.COM.COMLateBindingObject;
import com.sun.jna.platform.win32.COM.IDispatch;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.Variant;

/**
 * Creates a wrapper for the Wshshell COM Object using the JNA COM helper classes.
 */
class WshShell extends COMBindingBaseObject
{
   protected WshShell()
   {
      // Binds to the "WScript.Shell" ProgID; false requests a new instance rather than an active
      // one.
      super("WScript.Shell", false);
   }

   /**
    * Helper method for creating a basic COM VARIANT object type to wrap arguments to methods.
    *
    * @param value The string value for the VARIANT object
    * @return A VARIANT object representing the string value.
    */
   private static Variant.VARIANT newVariant(String value)
   {
      return new Variant.VARIANT(OleAuto.INSTANCE.SysAllocString(value));
   }

   /**
    * returns a wrapper for a COM IWshShortcut dispatch object.
    */
   protected WshShortcut createShortcut(String shortcutPathName)
   {
      Variant.VARIANT.ByReference result = new Variant.VARIANT.ByReference();
      // CreateShortcut only returns an IWshShortcut dispatch object in result; nothing is written
      // to disk until save().
      oleMethod(OleAuto.DISPATCH_METHOD, result, getIDispatch(), "CreateShortcut", newVariant(shortcutPathName));
      // Assumes the returned VARIANT holds an IDispatch.
      return new WshShortcut((IDispatch) result.getValue());
   }

   protected class WshShortcut extends COMLateBindingObject
   {
      protected WshShortcut(final IDispatch iDisp)
      {
         super(iDisp);
      }

      protected void save()
      {
         Variant.VARIANT.ByReference result = new Variant.VARIANT.ByReference();
         // Persists the .lnk at the path given to CreateShortcut, so call it after all setters.
         oleMethod(OleAuto.DISPATCH_METHOD, result, getIDispatch(), "Save");
      }

      protected void setTargetPath(String targetPath)
      {
         Variant.VARIANT.ByReference result = new Variant.VARIANT.ByReference();
         // DISPATCH_PROPERTYPUT assigns the property instead of invoking a method.
         oleMethod(OleAuto.DISPATCH_PROPERTYPUT, result, getIDispatch(), "TargetPath", newVariant(targetPath));
      }

      protected void setIconLocation(String iconLocation)
      {
         Variant.VARIANT.ByReference result = new Variant.VARIANT.ByReference();
         oleMethod(OleAuto.DISPATCH_PROPERTYPUT, result, getIDispatch(), "IconLocation", newVariant(iconLocation));
      }

      protected void setDescription(String description)
      {
         Variant.VARIANT.ByReference result = new Variant.VARIANT.ByReference();
         oleMethod(OleAuto.DISPATCH_PROPERTYPUT, result, getIDispatch(), "Description", newVariant(description));
      }
   }
}
