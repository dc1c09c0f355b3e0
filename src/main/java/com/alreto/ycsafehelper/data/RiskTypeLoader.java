/*
 * Reads risk types from the bundled asset riskType.xls with the jxl library and returns those
 * matching a grade. Only the first sheet is read. Each row whose fourth column (index 3) equals
 * grade becomes a TypeRisk, with its id from column 0 and its name from column 1.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;
import android.content.res.AssetManager;

import com.alreto.ycsafehelper.domain.TypeRisk;
import com.alreto.ycsafehelper.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * 类描述：Excel读取助手
 */
public class RiskTypeLoader {

	public static ArrayList<TypeRisk> loadRiskTypes(Context context, String grade){
		ArrayList<TypeRisk> typeList = new ArrayList<TypeRisk>();
		AssetManager am = context.getAssets();
		InputStream istr = null;
		try {
			istr = am.open("riskType.xls");
			Workbook wb = Workbook.getWorkbook(istr);
			Sheet sheet = wb.getSheet(0);
			int rows = sheet.getRows();
			for(int i=0;i<rows;i++){
				Cell typeCell = sheet.getCell(3, i);
				if(grade.equals(typeCell.getContents())){
					TypeRisk type = new TypeRisk();
					type.id = sheet.getCell(0, i).getContents();
					type.name = sheet.getCell(1, i).getContents();
					typeList.add(type);
					Logger.info("RiskTypeHelper", typeCell.getContents()+":"+type.name+","+type.id);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returned on both success and failure. Any exception, including a missing asset or a null
		// grade, and any OutOfMemoryError is only printed, so the caller gets the rows matched so
		// far, possibly none.
		return typeList;
	}
}
