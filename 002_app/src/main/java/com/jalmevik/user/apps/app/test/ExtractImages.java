/*
 * Loads a Word document with Spire.Doc and either saves its plain text to a .txt file (getTxt,
 * through writeStringToTxt) or walks its object tree breadth-first to gather pictures and save
 * each one as a PNG (getPuces). main stands apart from both: it builds a list of string ids and
 * cuts it into slices of at most 200. For each slice it starts a fixed pool of 30 threads, runs
 * one task, shuts the pool down and spins until it terminates before moving on.
 */
package com.jalmevik.user.apps.app.test;

import com.spire.doc.Document;
import com.spire.doc.documents.DocumentObjectType;
import com.spire.doc.fields.DocPicture;
import com.spire.doc.interfaces.ICompositeObject;
import com.spire.doc.interfaces.IDocumentObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;

public class ExtractImages {
	private static final IDocumentObject Header_Footer = null;
	
public static void main(String[] args)throws IOException{
	long start = System.currentTimeMillis();
	
	ArrayList<String> sendList = new ArrayList<String>();
	sendList.add("1234556");
	sendList.add("1234556");
	// Joins with commas, so the two entries give "1234556,1234556"; the join runs before the loop
	// below grows the list.
	String userIds = StringUtils.join(sendList,",");
	System.err.println("=========>"+userIds);
	ArrayList<String> list = new ArrayList<String>();
	// Appends "0" through "999", leaving 1002 entries in sendList.
	for(int i =0;i<1000;i++){
		sendList.add(i+"");
	}
	List<String> idList  = null;
	
	int listSize = sendList.size();
	int toIndex = 200;
	boolean  shutdown = false;
	for(int i=0;i<sendList.size();i+=200){
		
		// toIndex stays 200 until the final slice; with 1002 entries the last pass has i = 1000,
		// so toIndex becomes 2 and subList(1000, 1002) takes the tail.
		if(i+200>listSize){
			toIndex = listSize - i;
		}
		idList =  sendList.subList(i,i+toIndex);
		
		// A new pool is made for each slice, and the busy-wait below blocks this thread until that
		// pool's task ends, so slices run one after another.
		ExecutorService cachedThreadPool = Executors.newFixedThreadPool(30);  
		cachedThreadPool.execute(new Runnable() {  
           @Override  
           public void run() {  
        	   for(int k = 1;k<20;k++){
        		   
        	   }
            }  
          });  
        cachedThreadPool.shutdown();
        // 等待线程池中的任务全部结束
        while(!cachedThreadPool.isTerminated()){}
        // Milliseconds since main started, recomputed on each pass.
        long time = System.currentTimeMillis() - start;
	}
}



public static void getTxt()throws IOException{	
	//加载Word文档
	Document document = new Document();
	document.loadFromFile("C:\\Users\\Administrator\\Desktop\\示例集团资金余额管理实施细则.doc");
	
	//获取文档文本内容
	String text = document.getText();
	
	//把文档中的文本内容另存为txt文件
	writeStringToTxt(text, "D:" + "ExtractedText.txt");
}

public static void getPuces()throws IOException{
	//加载Word文档
    Document document = new Document();
    document.loadFromFile("C:\\Users\\Administrator\\Desktop\\示例集团资金余额管理实施细则.doc");
    //创建队列
    Queue nodes = new LinkedList();
    
  //声明一个List来存储文档中的所有图片
    List<BufferedImage> images = new ArrayList<BufferedImage>();
    
   //提取文档中的图片
    nodes.add(document);
    // Breadth-first walk seeded with the document itself: the children of each polled node are
    // scanned, and composite ones are queued.
    while (nodes.size() > 0)
    {
        ICompositeObject node = (ICompositeObject)nodes.poll();
        for (int i = 0; i < node.getChildObjects().getCount(); i++)
        {
            IDocumentObject child = node.getChildObjects().get(i);
            // Type checks run only on composite children; other children are neither queued nor
            // examined.
            if (child instanceof ICompositeObject)
            {
                nodes.add((ICompositeObject)child);
                
                System.err.println("===child.getDocumentObjectType()===>"+child.getDocumentObjectType());
                if (child.getDocumentObjectType() == DocumentObjectType.Picture)
                {
                    DocPicture picture = (DocPicture)child;
                    images.add(picture.getImage());
                    System.err.println("8888888888888");
                }
                if (child.getDocumentObjectType() == DocumentObjectType.Header_Footer)
                {
                    System.err.println("8888888888888");
                }
            }
            
        }
    }

    //保存提取的图片
    for (int i = 0; i < images.size(); i++)
    {
        // Images are numbered by their position in the list, 0 to n-1.
        File file = new File(String.format("D:测试%d.png", i));
         ImageIO.write(images.get(i),"PNG", file);
    }

}




public static void writeStringToTxt(String content, String txtFileName)
        throws IOException
    {
        // The second argument opens the file in append mode, so repeated calls add to an existing
        // file. Write and close failures are printed and swallowed; only a failure to open the
        // file reaches the caller.
        FileWriter fWriter = new FileWriter(txtFileName, true); 
        try {    
            fWriter.write(content);    
        } catch (IOException ex) {    
            ex.printStackTrace();    
        } finally {    
            try {    
                fWriter.flush();    
                fWriter.close();    
            } catch (IOException ex) {    
                ex.printStackTrace();    
            }    
        } 
    }

}
